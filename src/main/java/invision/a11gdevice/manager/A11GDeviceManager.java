/*
 * Wraps the binder service registered as "a11gdevice" in a process-wide singleton, and each method
 * forwards one call to it with the same arguments. Callers must obtain the object through
 * getInstance, which looks the service up once; every later caller shares that proxy. Every
 * forwarding method catches RemoteException, so callers never see it. They get a sentinel instead:
 * -1 for int results, an empty string or null for String results, and nothing for void calls.
 * setForcedDisplaySize alone bypasses the service and calls the window-manager helper directly.
 */
package invision.a11gdevice.manager;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.ServiceManager.ServiceNotFoundException;
import android.view.InvisionIWindowManager;

import invision.a11gdevice.aidl.IA11GDeviceService;

import java.util.List;

public class A11GDeviceManager {
    /**
     * Created lazily under the class lock in getInstance and never reset, so the first proxy stays
     * cached for the life of the process.
     */
    private static A11GDeviceManager sInstance = null;

    private final IA11GDeviceService mService;

    private A11GDeviceManager(IA11GDeviceService service) {
        mService = service;
    }

    public static A11GDeviceManager getInstance() {
        // Locking on the class ensures concurrent first calls create only one instance.
        synchronized (A11GDeviceManager.class) {
            if (sInstance == null) {
                IBinder b = null;
                try {
                    b = ServiceManager.getServiceOrThrow("a11gdevice");
                } catch (ServiceNotFoundException e) {
                    // A missing service surfaces as an unchecked IllegalStateException, and
                    // sInstance stays null, so a later call repeats the lookup.
                    throw new IllegalStateException(e);
                }
                // Wraps the raw binder in the typed interface that every method below calls
                // through mService.
                IA11GDeviceService service = IA11GDeviceService.Stub.asInterface(b);
                sInstance = new A11GDeviceManager(service);
            }

            return sInstance;
        }
    }

    public int setDisplayMode(int mode) {
        try {
            return mService.setDisplayMode(mode);
        } catch (RemoteException e) {
            // The service's own int result is passed through unchanged, so a service that itself
            // returns -1 cannot be told apart from a failed transaction.
            return -1;
        }
    }

    public int setAudioMode(int command) {
        try {
            return mService.setAudioMode(command);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int setPanelMode(int command) {
        try {
            return mService.setPanelMode(command);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int setBackLightMode(int mode) {
        try {
            return mService.setBackLightMode(mode);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int writeKalibr(String path) {
        try {
            return mService.writeKalibr(path);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public String readKalibr() {
        try {
            return mService.readKalibr();
        } catch (RemoteException e) {
            return "";
        }
    }

    public String readVersion() {
        try {
            return mService.readVersion();
        } catch (RemoteException e) {
            return "";
        }
    }

    public int setCameraMode(int mode) {
        try {
            return mService.setCameraMode(mode);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int setContactMode(int mode) {
        try {
            return mService.setContactMode(mode);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int getContactRes() {
        try {
            return mService.getContactRes();
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int getPSData() {
        try {
            return mService.getPSData();
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int writeCalibrationData(List<String> buffList) {
        try {
            return mService.writeCalibrationData(buffList);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int saveCalibrationData(int mode) {
        try {
            return mService.saveCalibrationData(mode);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public String readCalibrationData() {
        try {
            return mService.readCalibrationData();
        } catch (RemoteException e) {
        }
        // readKalibr, readVersion and readOC fall back to an empty string, but this method, readSN
        // and readAcc return null after a RemoteException, so callers need to handle null.
        return null;
    }

    public int writeSN(String sn) {
        try {
            return mService.writeSN(sn);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public String readSN() {
        try {
            return mService.readSN();
        } catch (RemoteException e) {
        }
        return null;
    }

    public int writeOC(String path) {
        try {
            return mService.writeOC(path);
        } catch (RemoteException e) {
            return -1;
        }
    }

    public String readOC() {
        try {
            return mService.readOC();
        } catch (RemoteException e) {
            return "";
        }
    }

    public void startA11GLauncher() {
        try {
            // Void calls drop a RemoteException silently, so the caller gets no sign that the
            // request failed.
            mService.startA11GLauncher();
        } catch (RemoteException e) {
        }
    }

    public void notifyPowerState(boolean power) {
        try {
            mService.notifyPowerState(power);
        } catch (RemoteException e) {
        }
    }

    public int clearGFirmware() {
        try {
            return mService.clearGFirmware();
        } catch (RemoteException e) {
            return -1;
        }
    }

    public String readAcc() {
        try {
            return mService.readAcc();
        } catch (RemoteException e) {
        }
        return null;
    }

    public void setForcedDisplaySize(int width, int height) {
        try {
            // This call does not go through mService, and it swallows any Exception, not only
            // RemoteException.
            InvisionIWindowManager.setForcedDisplaySize(width, height);
        } catch (Exception e) {
        }
    }

}
