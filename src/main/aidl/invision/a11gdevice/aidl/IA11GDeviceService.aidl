package invision.a11gdevice.aidl;

/**
 * The "a11gdevice" system service's binder interface, implemented by A11GDeviceService.
 * @hide
 */
interface IA11GDeviceService {
    void start();
    int setDisplayMode(int mode);
    int setAudioMode(int command);
    int setPanelMode(int command);
    String readAcc();
    int setBackLightMode(int mode);
    int writeKalibr(String path);
    String readKalibr();
    int setCameraMode(int mode);
    String readVersion();
    String readSN();
    int writeSN(String sn);
    String readCalibrationData();
    int writeCalibrationData(in List<String> list);
    int saveCalibrationData(int mode);
    int setContactMode(int mode);
    int getContactRes();
    int getPSData();
    int clearGFirmware();
    void startA11GLauncher();
    int writeOC(String path);
    String readOC();
    void notifyPowerState(boolean on);
}
