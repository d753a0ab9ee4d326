/*
 * Runs a Binder service that watches for one USB device, chosen by vendor and product id, and
 * drives it with vendor control transfers. start() must be called first: it registers usbReceiver
 * and a display listener, scans the bus and asks for permission. When the permission broadcast
 * grants access, the receiver opens the device and runs a setup sequence. That sequence copies
 * calibration data to local files, starts helper Binder services and launches a launcher activity
 * on the HDMI display. Detach undoes that sequence. Every transfer method reads the shared
 * mConnection and mInterface, which are valid only while mIsDeviceConnected is true; otherwise the
 * method returns -2, an empty string or null.
 */
package invision.a11gdevice.service;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Slog;
import android.view.Display;

import invision.a11gdevice.aidl.IA11GDeviceService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

public class A11GDeviceService extends IA11GDeviceService.Stub {
    private static final String TAG = "A11GDeviceService";
    private Context mContext;
    private UsbManager mUsbManager;
    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private PowerManager mPowerManager;
    /**
     * Set true only in the permission branch of usbReceiver after openDevice succeeds, and cleared
     * on detach once no matching device remains. Each public transfer method checks it before
     * touching mConnection.
     */
    private boolean mIsDeviceConnected = false;
    /**
     * Taken by index PROG_IFID from mDevice, then claimed with force=true around each transfer and
     * released after it, so no claim is held between calls.
     */
    private UsbInterface  mInterface;
    /**
     * Written on connect from readKalibr's result, made readable by all users, and deleted on
     * detach.
     */
    private static final String KALIBR_LOCAL_PATH = "data/misc/ivslam/ivslam_a11g.yaml";
    /**
     * Written on connect from readOC's result, made readable by all users, and deleted on detach.
     */
    private static final String OC_LOCAL_PATH = "/data/misc/ivslam/a11_transform.txt";

    /**
     * This vendor/product pair is the only match test used by the scans in start() and in the
     * attach and detach branches.
     */
    private static final int DRIVER_VID = 0x45E;
    private static final int DRIVER_PID = 0x659;
    /**
     * Passed to getInterface, which takes an interface index rather than an interface number.
     */
    private static final int PROG_IFID = 0x03;
    /**
     * A PendingIntent broadcast with this action carries the permission result back to
     * usbReceiver.
     */
    public static final String ACTION_USB_PERMISSION = "invision.a11gdevice.USB_PERMISSION";
    /**
     * Matches the framework's attach and detach action strings, so the system broadcasts reach
     * usbReceiver through setFilter.
     */
    public static final String ACTION_USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    public static final String ACTION_USB_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
    private static final int DISP_MODE_3D = 0xe1;
    private static final int DISP_BL = 0xe9;
    private static final int CAM_MODE = 0xea;
    private static final int PS_MODE = 0xe3;
    private static final int PS_RES = 0xe2;
    private static final int PS_DATA = 0xe6;
    private static final int VER_RES = 0xc8;
    private static final int CALIBRATION_W = 0xeb;
    private static final int CALIBRATION_R = 0xec;
    private static final int CALIBRATION_S = 0xed;

    private static final int SN_R = 0xf2;
    private static final int SN_W = 0xf3;

    private static final int ACC= 0xd7;

    /**
     * Request code sent by clearGFirmware.
     */
    private static final int CYPRESS_CLR_FIRMWARE_CMD = 202;
    /**
     * Timeout of 1000 ms applied to every controlTransfer in this class.
     */
    private static final int USB_TIMEOUT_MILLIS = 1 * 1000;
    /**
     * Transaction code sent to the ivslam service by notifySlamAppExit when the device goes away.
     */
    private static final int NOTIFY_SLAM_APP_EXIT = 9;
    /**
     * Request codes of the one-byte commands sent by setPanelMode and setAudioMode.
     */
    private static final int DISP_PANEL_FORCE_CMD = 1;
    private static final int AUDIO_PA_FORCE_CMD = 2;
    private DisplayManager mDisplayManager;
    /**
     * Id of the tracked non-default HDMI display, or -1 when none is present. The launcher is
     * started only when this is greater than 0.
     */
    private int mCurrentA11GDisplay = -1;
    /**
     * Recorded by notifyPowerState; in this class it is read only by the log line in
     * startLauncherActivityForA11gScreen.
     */
    private boolean mPowerOn = false;
    // factory builds skip SLAM, hand shank, launcher and native service handling
    private static boolean IS_FACTORY_MODE = SystemProperties.getInt("ro.factory.version", 0) == 1;

    /**
     * Runs nativeInit, fetches the system services and builds the wake lock that wakeUp uses. No
     * USB work happens until start() is called.
     */
    public A11GDeviceService(Context c) {
        mContext = c;
        nativeInit();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mDisplayManager = (DisplayManager)mContext.getSystemService(Context.DISPLAY_SERVICE);
        mPowerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and ON_AFTER_RELEASE
        // keeps it on briefly once the timed hold in wakeUp ends.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "A11GDeviceService");

    }

    static {
        // Loaded in the static initializer so the native methods below resolve before any instance
        // exists.
        System.loadLibrary("a11gdevice_jni");
    }

    // implemented in jni
    public native int nativeInit();
    /**
     * The native helpers take the open connection directly; callers pass mConnection only after
     * checking mIsDeviceConnected.
     */
    public native static int nativesetdispmode(UsbDeviceConnection connection, int mode);
    public native static int nativesetdispbl(UsbDeviceConnection connection, int mode);
    public native static int nativecammode(UsbDeviceConnection connection, int mode);
    private Handler mHandler = new Handler();
    public  native static int nativeGetserial(UsbDeviceConnection connection, byte[] strs);
    public  native static int nativeSetserial(UsbDeviceConnection connection, byte[] strs);

    /**
     * Registers usbReceiver on the service context for all three actions. It is called from
     * start(), so broadcasts are not handled before start() runs.
     */
    private void setFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_DETACHED);
        filter.addAction(ACTION_USB_ATTACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        mContext.registerReceiver(usbReceiver, filter);
    }

    /**
     * Handles three cases. A permission grant opens the device and runs setup; attach finds the
     * device and requests permission; detach tears down only when no matching device is left on
     * the bus.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Slog.e(TAG, "receiver " + intent.getAction());
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                // The grant flag is read from the extras that UsbManager adds to the PendingIntent
                // broadcast.
                boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                Slog.e(TAG, "receiver " + intent.getAction() + granted);
                // The !mIsDeviceConnected test stops a repeated grant broadcast from opening the
                // device and running setup twice.
                if (granted && !mIsDeviceConnected) {
                    {
                        // openDevice returns null when opening fails. In that case nothing below
                        // runs and the service stays disconnected until a new permission broadcast
                        // arrives.
                        mConnection = mUsbManager.openDevice(mDevice);
                        if (mConnection != null) {
                            // mInterface is stored before the flag is set, because every transfer
                            // method reached from this block uses both.
                            mInterface = mDevice.getInterface(PROG_IFID);
                            mIsDeviceConnected = true;
                            // Failures here are swallowed so that a failing display or contact
                            // command does not stop the camera, calibration and launcher steps
                            // that follow.
                            try {
                                setDisplayMode(1);
                                setContactMode(0);
                            } catch (Exception e) {
                            }
                            // The camera mode comes first, then the OC copy. The result of
                            // changeOCPer is ignored, while the Kalibr copy decides whether SLAM
                            // and hand shank are started.
                            setCameraModeWhenConnect();
                            saveOCToLocal();
                            changeOCPer();
                            // The && short-circuits, so permissions change only when the save
                            // worked, and SLAM and hand shank start only when both steps return
                            // true.
                            if(saveKalibrToLocal() && changeKalibrPer()){
                                applySlam(true);
                                applyHandShank(true);
                            }
                            // The native service, launcher and screen wake-up run whether or not
                            // calibration was saved.
                            startNativeService();
                            startLauncherActivityForA11gScreen();
                            wakeUp();
                        }
                    }
                }
            } else if (intent.getAction().equals(ACTION_USB_ATTACHED)) {
                // This branch ignores the intent's own device and rescans the whole list. The
                // first match is stored in mDevice and permission is requested, and the answer
                // comes back through the ACTION_USB_PERMISSION branch.
                if (!mIsDeviceConnected) {
                    boolean find = false;
                    HashMap<String, UsbDevice> map = mUsbManager.getDeviceList();
                    for (UsbDevice d : map.values()) {
                        if (d.getProductId() == DRIVER_PID && d.getVendorId() == DRIVER_VID) {
                            find = true;
                            mDevice = d;
                            // Request code 0 and flags 0 make every permission request share one
                            // PendingIntent identity.
                            PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
                            mUsbManager.requestPermission(mDevice, permissionIntent);
                            break;
                        }
                    }
                    Log.e(TAG, "attach find = " + find);
                    // Publishes "true" or "false" from the scan, so the property reads true as
                    // soon as the device is seen, before permission is granted.
                    SystemProperties.set("key_a11g_connected", String.valueOf(find));
                }
            } else if (intent.getAction().equals(ACTION_USB_DETACHED)) {
                // A detach broadcast also fires for unrelated devices, so the list is rescanned
                // and teardown happens only when no matching device remains.
                if (mIsDeviceConnected) {
                    boolean find = false;
                    HashMap<String, UsbDevice> map = mUsbManager.getDeviceList();
                    for (UsbDevice d : map.values()) {
                        if (d.getProductId() == DRIVER_PID && d.getVendorId() == DRIVER_VID) {
                            find = true;
                            break;
                        }
                    }
                    Log.e(TAG, "detach find = " + find);
                    SystemProperties.set("key_a11g_connected", String.valueOf(find));
                    if (!find) {
                        // The interface is released and the connection closed before the fields
                        // are nulled and the flag cleared; after that, transfer methods return -2.
                        if (mConnection != null) {
                            mConnection.releaseInterface(mInterface);
                            mConnection.close();
                        }
                        mInterface = null;
                        mDevice = null;
                        mConnection = null;
                        mIsDeviceConnected = false;
                        // Teardown deletes the local calibration copies, stops the launcher, wakes
                        // the screen, notifies SLAM apps and stops hand shank and SLAM. This is
                        // roughly the reverse of the setup order.
                        deleteLocalOC();
                        deleteLocalKalibr();
                        stopLauncherActivityForA11gScreen();
                        wakeUp();
                        notifySlamAppExit();
                        applyHandShank(false);
                        applySlam(false);
                        try {
                            setContactMode(1);
                        } catch (Exception e) {
                        }

                        stopNativeService();
                        Log.e(TAG, "detach device ");
                    }
                }
            }
        }
    };

    @Override
    public void start() throws RemoteException {
        // Must run once before anything else. It registers the receiver, installs the display
        // listener, records any HDMI display already present and requests USB permission. The
        // connection itself completes later, in usbReceiver.
        setFilter();
        Slog.d(TAG, "A11G DeviceService start");
        boolean find = false;
        HashMap<String, UsbDevice> map = mUsbManager.getDeviceList();
        mDisplayManager.registerDisplayListener(new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                final Display dis = mDisplayManager.getDisplay(displayId);
                Log.d(TAG, "onDisplayAdded dis =" + dis.getName() + "###");
                // Only a non-default display whose name starts with "HDMI" is tracked; each such
                // display that is added replaces the previous id.
                if (displayId != Display.DEFAULT_DISPLAY && (dis.getName()!=null) && dis.getName().startsWith("HDMI")) {

                    mCurrentA11GDisplay = displayId;
                    // When the USB device is not yet connected, this call does nothing. Connect
                    // runs the launcher start again, once the display id is known.
                    startLauncherActivityForA11gScreen();
                }
            }
            @Override
            public void onDisplayRemoved(int displayId) {
                // Only removal of the tracked display clears the id and stops the launcher;
                // removing any other display has no effect.
                if (mCurrentA11GDisplay == displayId) {
                    mCurrentA11GDisplay = -1;
                    stopLauncherActivityForA11gScreen();
                }
            }

            @Override
            public void onDisplayChanged(int displayId) {

            }
        }, null);
        // The initial scan keeps the last matching display and does not start the launcher,
        // because the device cannot be connected yet at this point.
        Display[] diss = mDisplayManager.getDisplays();
        for (Display d : diss) {
            if (d.getDisplayId() != Display.DEFAULT_DISPLAY && d.getName()!=null &&  d.getName().startsWith("HDMI")) {
                mCurrentA11GDisplay = d.getDisplayId();
            }
        }
        // The same vendor/product match as the attach branch; only the first match gets a
        // permission request.
        for (UsbDevice d : map.values()) {
            Slog.d(TAG, "UsbDevice: pid=" + d.getProductId() + ", uid=" + d.getVendorId());
            if (d.getProductId() == DRIVER_PID && d.getVendorId() == DRIVER_VID) {
                find = true;
                mDevice = d;
                PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
                mUsbManager.requestPermission(mDevice, permissionIntent);
                Slog.d(TAG, "requestPermission");
                break;
            }
        }
        Log.e(TAG, "start find = " + find);
        SystemProperties.set("key_a11g_connected", String.valueOf(find));
    }

    @Override
    public int setDisplayMode(int mode) throws RemoteException {
        if (mIsDeviceConnected) {
            // native implementation by ioctl disp lock is needed;
            return nativesetdispmode(mConnection, mode);
        } else {
            return -2;
        }
    }
    private AudioManager mAudioManager = null;

    @Override
    public int setAudioMode(int command) throws RemoteException {
        Log.e(TAG,"setAudioMode" + command);
        if (mIsDeviceConnected) {
            // force=true lets the claim detach a kernel driver bound to the interface. Every
            // transfer method uses the same claim/transfer/release pattern.
            mConnection.claimInterface(mInterface, true);
            byte[] b = new byte[1];
            b[0] = (byte)(command & 0xff);
            int retval = mConnection
                    .controlTransfer(0x40, AUDIO_PA_FORCE_CMD, 0, 0x10, b,
                                    1, USB_TIMEOUT_MILLIS);
            Log.e(TAG, "controlTransfer" + command + b[0]);
            mConnection.releaseInterface(mInterface);
            // controlTransfer returns the byte count on success and a negative value on failure,
            // so a good one-byte send maps to 0.
            return retval < 0 ? retval : 0;
        } else {
            return -2;
        }
    }

    @Override
    public int setPanelMode(int command) throws RemoteException {
        Log.e(TAG,"setPanelMode" + command);
        if (mIsDeviceConnected) {
            mConnection.claimInterface(mInterface, true);
            byte[] b = new byte[1];
            b[0] = (byte)(command & 0xff);
            int retval = mConnection
                .controlTransfer(0x40, DISP_PANEL_FORCE_CMD, 0,0x10, b,
                    1,USB_TIMEOUT_MILLIS);
            Log.e(TAG, "controlTransfer" + command + b[0]);
            mConnection.releaseInterface(mInterface);
            return retval < 0 ? retval : 0;
        } else {
          return -2;
        }
    }

    @Override
    public String readAcc() throws RemoteException {
        int result = 0;
        String res = null;
        if (mIsDeviceConnected) {
            mConnection.claimInterface(mInterface, true);
            try {
                byte[] b_r = new byte[4];
                result = mConnection.controlTransfer(0xc0, ACC, 0, 0x10, b_r,
                    b_r.length, USB_TIMEOUT_MILLIS);
                if(b_r != null && b_r.length > 0){
                    res = String.valueOf(b_r[0]);
                }
            } catch (Exception e) {
            }
            mConnection.releaseInterface(mInterface);
        }
        Log.e(TAG, "readAcc filelen : " + res);
        return res;
    }

    @Override
    public int setBackLightMode(int mode) throws RemoteException {
        if (mIsDeviceConnected) {
            return nativesetdispbl(mConnection, mode);
        } else {
            return  -2;
        }
    }

    @Override
    public int writeKalibr(String path) throws RemoteException {
        mContext.enforceCallingOrSelfPermission(android.Manifest.permission.MANAGE_USB, "writeKalibr");
        Log.e(TAG, "writeKalibr mIsDeviceConnected="+mIsDeviceConnected + path);
        int result = 0;
        if (mIsDeviceConnected) {
            mConnection.claimInterface(mInterface, true);
            FileInputStream fis = null;
            StringBuilder sb = new StringBuilder();
            StringBuilder sb_r = new StringBuilder();
            try {
                fis = new FileInputStream(path);
                int fileLen = 0;
                int readLen = 0;
                // available() gives the remaining bytes of a regular file, which serves as the
                // length. An empty file sends no header and no chunks and goes straight to the
                // read-back check.
                if ((fileLen = fis.available()) > 0) {
                    // For example, a 1000-byte file sends the header {0x00, 0x00, 0x03, 0xE8}.
                    byte[] b = int2Bytes(fileLen);
                    result = mConnection.controlTransfer(0x40, 0xd5, 0, 0x10,  b,
                                    b.length, USB_TIMEOUT_MILLIS);

                    byte[] file_buf = new byte[64];
                    while ((readLen = fis.read(file_buf)) > 0) {
                        // The sent text is collected chunk by chunk so that it can be compared
                        // with the device's read-back text below.
                        sb.append(new String(file_buf, 0, readLen));
                        result = mConnection.controlTransfer(0x40, 0xd2, 0, 0x10, file_buf, readLen, USB_TIMEOUT_MILLIS);
                        if (result < 0) {
                            mConnection.releaseInterface(mInterface);
                            return result;
                        }
                    }
                }

                /* check data */
                byte[] b_r = new byte[4];
                result = mConnection.controlTransfer(0xc0, 0xd3, 0, 0x10, b_r,
                    b_r.length, USB_TIMEOUT_MILLIS);
                // The device's stored length, decoded big-endian; any difference from fileLen
                // fails with -1 before the content is read.
                int fileLen_r = bytes2Int(b_r);
                Log.e(TAG, "writeKalibr filelen " + fileLen + ", flielen_r" + fileLen_r);
                if (fileLen != fileLen_r) {
                    Log.e(TAG, "writeKalibr failed for fileLen diff");
                    mConnection.releaseInterface(mInterface);
                    return -1;
                }

                int count = 0;
                int transferred = 0;
                byte[] file_buf_r  = new byte[64];
                // Reads back in pieces of at most 64 bytes; a 150-byte file is read as 64, 64 and
                // 22.
                while(transferred < fileLen_r) {
                    if ((fileLen_r - transferred) > 64) {
                        count = 64;
                    } else {
                        count = fileLen_r - transferred;
                    }
                    result = mConnection.controlTransfer(0xc0, 0xd4, 0, 0x10,
                        file_buf_r, count, USB_TIMEOUT_MILLIS);
                    sb_r.append(new String(file_buf_r, 0, count));
                    transferred += count;
                }

                // The data must match exactly, compared as decoded text, before the end command is
                // sent.
                if (!(sb.toString()).equals(sb_r.toString())) {
                    Log.e(TAG, "writeKalibr failed for content diff" + sb.toString() + sb_r.toString());
                    mConnection.releaseInterface(mInterface);
                    return -1;
                }

                /* indicate fw end command */
                byte[] b = new byte[1];
                // 0xaa is the payload of the end command that follows a verified write.
                b[0]=(byte)0xaa;
                result = mConnection.controlTransfer(0x40, 0xd6, 0, 0x10,
                    b, 1, USB_TIMEOUT_MILLIS);
                if (result < 0) {
                    Log.e(TAG, "writeKalibr 0xd6 failed ");
                    mConnection.releaseInterface(mInterface);
                    return result;
                }

                mConnection.releaseInterface(mInterface);
                return 0;
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            mConnection.releaseInterface(mInterface);
        }
        return -2;
    }

    @Override
    public String readKalibr() throws RemoteException {
        int result = 0;
        StringBuilder sb = new StringBuilder();
        if (mIsDeviceConnected) {
            mConnection.claimInterface(mInterface, true);
            try {
                byte[] b_r = new byte[4];
                result = mConnection.controlTransfer(0xc0, 0xd3, 0, 0x10, b_r,
                    b_r.length, USB_TIMEOUT_MILLIS);
                int fileLen_r = bytes2Int(b_r);
                Log.e(TAG, "readKalibr filelen " + fileLen_r);
                if (fileLen_r > 0) {
                    int count = 0;
                    int transferred = 0;
                    byte[] file_buf_r  = new byte[64];
                    while(transferred < fileLen_r) {
                        if ((fileLen_r - transferred) > 64) {
                            count = 64;
                        } else {
                            count = fileLen_r - transferred;
                        }
                        result = mConnection.controlTransfer(0xc0, 0xd4, 0, 0x10, file_buf_r, count, USB_TIMEOUT_MILLIS);
                        if (result < 0) {
                            mConnection.releaseInterface(mInterface);
                            return "";
                        }
                        sb.append(new String(file_buf_r, 0, count));
                        transferred += count;
                    }
                }
            } catch (Exception e) {
            }
            mConnection.releaseInterface(mInterface);
        }
        return sb.toString();
    }

    @Override
    public int setCameraMode(int mode) throws RemoteException {
        if (mIsDeviceConnected) {
            return nativecammode(mConnection, mode);
        } else {
            return -2;
        }
    }

    /**
     * Decodes the first four bytes big-endian, so the array needs at least four bytes. Masking
     * with 0xFF stops sign extension: {0, 0, 3, 0xE8} gives 1000.
     */
    public static int bytes2Int(byte[] bytes) {
        int result = bytes[0] & 0xFF;
        result = (result << 8) | (bytes[1] & 0xFF);
        result = (result << 8) | (bytes[2] & 0xFF);
        result = (result << 8) | (bytes[3] & 0xFF);
        return result;
    }

    /**
     * The inverse of bytes2Int: >>> shifts each byte into the low eight bits, and the cast keeps
     * only those, so 1000 gives {0, 0, 3, 0xE8}.
     */
    public static byte[] int2Bytes(int num) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (num >>> 24);//bits 24-31   高8位
        bytes[1] = (byte) (num >>> 16);//bits 16-23
        bytes[2] = (byte) (num >>> 8); //bits 8-15
        bytes[3] = (byte) num;         //bits 0-7    低8位
        return bytes;
    }

    /**
     * Encodes as UTF-8, which every Java platform supports, so the null return after the catch is
     * not reached in practice.
     */
    public static byte[] string2Bytes(String value){
        byte[] bytes = null;
        try {
            bytes = value.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Decodes with the platform default charset, unlike string2Bytes, which always encodes UTF-8.
     */
    public static String bytes2String(byte[] value){
        return new String(value);
    }

    @Override
    public String readVersion() throws RemoteException {
        int result = 0;
        StringBuffer res = new StringBuffer();
        int version = -1;
        if (mIsDeviceConnected) {
            mConnection.claimInterface(mInterface, true);
            try {
                byte[] b_r = new byte[16];
                result = mConnection.controlTransfer(0xc0, VER_RES, 0, 0x10,
                    b_r, b_r.length, USB_TIMEOUT_MILLIS);
                version = bytes2Int(b_r);
                for(int i=0 ;i<b_r.length;i++){
                    int r = b_r[i];
                    res.append(String.valueOf(r));
                    res.append(" ");
                }
                Log.e(TAG, "readVersion filelen : " + res);
            } catch (Exception e){
            }
            mConnection.releaseInterface(mInterface);
        }
        return res.toString();
    }

    /**
     * Holds the byte length of the last serial sent by writeSN.
     */
    int snLength = 0;
    @Override
    public String readSN() throws RemoteException {
        int result = 0;
        String res = null;
        if (mIsDeviceConnected) {
            mConnection.claimInterface(mInterface, true);
            try {
                byte[] b_r = new byte[32];
                result = mConnection.controlTransfer(0xc0, SN_R, 0, 0xf,
                        b_r, b_r.length, USB_TIMEOUT_MILLIS);
                res = new String(b_r);
                Log.e(TAG, "readSN === " + res);
            } catch (Exception e){
            }
            mConnection.releaseInterface(mInterface);
        }
        return res;
    }

    @Override
    public int writeSN(String sn) throws RemoteException {
        if (mIsDeviceConnected) {
            mConnection.claimInterface(mInterface, true);
            byte[] b = string2Bytes(sn);
            snLength = b.length;
            mConnection.controlTransfer(0x40, SN_W, 0, 0xf, b, b.length, USB_TIMEOUT_MILLIS);
            mConnection.releaseInterface(mInterface);
            return 0;
        } else {
            return -2;
        }
    }

    @Override
    public String readCalibrationData() throws RemoteException {
        int result = 0;
        StringBuffer res = new StringBuffer();
        int calibrationData = -1;
        if (mIsDeviceConnected) {
            mConnection.claimInterface(mInterface, true);
            try {
                byte[] b_r = new byte[4];
                result = mConnection.controlTransfer(0xc0, CALIBRATION_R, 0, 0x10,
                        b_r, b_r.length, USB_TIMEOUT_MILLIS);
                calibrationData = bytes2Int(b_r);
                for(int i=0 ;i<b_r.length;i++){
                    int r = b_r[i];
                    res.append(String.valueOf(r));
                    res.append(" ");
                }
                Log.e(TAG, "calibrationData filelen : " + calibrationData);
            } catch (Exception e){
            }
            mConnection.releaseInterface(mInterface);
        }
        return res.toString();
    }

    /**
     * Splits the decimal digits of arr, so 305 gives [3, 0, 5]. For a negative value, parseInt
     * meets the '-' character and throws NumberFormatException.
     */
    public int[] toIntArray(int arr){
        String text = String.valueOf(arr);
        int n = text.length();
        int[] x= new int[n];
        for(int i=0;i<n;i++){
            x[i] = Integer.parseInt(String.valueOf(text.charAt(i)));
        }
        return x;
    }

    @Override
    public int writeCalibrationData(List<String> list) throws RemoteException {
        if (mIsDeviceConnected) {
            mConnection.claimInterface(mInterface, true);
            byte[] b = new byte[4];
            for(int i=0;i<list.size();i++){
                int value = Integer.parseInt(list.get(i));
                b[i] = (byte)(value & 0xff);
            }
            mConnection
                    .controlTransfer(0x40, CALIBRATION_W, 0, 0x10, b, 4, USB_TIMEOUT_MILLIS);
            mConnection.releaseInterface(mInterface);
            return 0;
        } else {
            return -2;
        }
    }

    @Override
    public int saveCalibrationData(int mode) throws RemoteException {
        if (mIsDeviceConnected) {
            mConnection.claimInterface(mInterface, true);
            byte[] b = new byte[1];
            b[0] = (byte)(mode & 0xff);
            mConnection
                    .controlTransfer(0x40, CALIBRATION_S, 0, 0x10, b, 1, USB_TIMEOUT_MILLIS);
            mConnection.releaseInterface(mInterface);
            return 0;
        } else {
            return -2;
        }
    }

    @Override
    public int setContactMode(int mode) throws RemoteException {
        if (mIsDeviceConnected) {
            mConnection.claimInterface(mInterface, true);
            byte[] b = new byte[1];
            b[0] = (byte)(mode & 0xff);
            mConnection
                    .controlTransfer(0x40, PS_MODE, 0, 0x10, b, 1, USB_TIMEOUT_MILLIS);
            mConnection.releaseInterface(mInterface);
            return 0;
        } else {
            return -2;
        }
    }

    @Override
    public int getContactRes() throws RemoteException {
        if (mIsDeviceConnected) {
            mConnection.claimInterface(mInterface, true);
            byte[] b = new byte[1];
            mConnection
                    .controlTransfer(0xc0, PS_RES, 0, 0x10, b, 1, USB_TIMEOUT_MILLIS);
            mConnection.releaseInterface(mInterface);
            int result = b[0] & 0xFF ;
            Log.d(TAG,"getContactRes result = " + result);
            return result;
        } else {
            return -2;
        }
    }

    @Override
    public int getPSData() throws RemoteException {
        if (mIsDeviceConnected) {
            mConnection.claimInterface(mInterface, true);
            byte[] b = new byte[2];
            mConnection.controlTransfer(0xc0, PS_DATA, 0, 0x10, b, 2, USB_TIMEOUT_MILLIS);
            mConnection.releaseInterface(mInterface);
            int result = (b[0] & 0xFF) + (b[1] & 0xFF) * 256 ;
            Log.d(TAG," result = " + result);
            return result;
        } else {
            return -2;
        }
    }

    @Override
    public int clearGFirmware() throws RemoteException {
        if (mIsDeviceConnected) {
            mConnection.claimInterface(mInterface, true);
            byte[] b=new byte[1];
            mConnection.controlTransfer(0x40, CYPRESS_CLR_FIRMWARE_CMD, 0, 0x9, b, 1,
                    USB_TIMEOUT_MILLIS);
            mConnection.releaseInterface(mInterface);
            return 0;
        } else {
            return -2;
        }
    }

    /**
     * Sends transaction FIRST_CALL_TRANSACTION with an empty parcel, no reply and flags 0. It does
     * nothing in factory mode or when the service is not registered.
     */
    public static void startNativeService() {
        if(IS_FACTORY_MODE){
            return ;
        }

        IBinder native_service = ServiceManager.getService("a11gdevice_native");
        final int START_SERVICE = IBinder.FIRST_CALL_TRANSACTION;
        if (native_service != null) {
            Parcel data = Parcel.obtain();
            try {
                native_service.transact(START_SERVICE, data, null, 0);
            } catch (RemoteException ex) {
                Log.e(TAG, "Failed to startNativeService a11gdevice_native", ex);
            } finally {
                data.recycle();
            }
        }
    }

    /**
     * The stop counterpart of startNativeService, using transaction code FIRST_CALL_TRANSACTION +
     * 1.
     */
    public static void stopNativeService() {
        if(IS_FACTORY_MODE){
            return ;
        }
        IBinder native_service = ServiceManager.getService("a11gdevice_native");
        final int STOP_SERVICE = IBinder.FIRST_CALL_TRANSACTION +1;
        if (native_service != null) {
            Parcel data = Parcel.obtain();
            try {
                native_service.transact(STOP_SERVICE, data, null, 0);
            } catch (RemoteException ex) {
                Log.e(TAG, "Failed to stopNativeService a11gdevice_native", ex);
            } finally {
                data.recycle();
            }
        }
    }

    /**
     * Uses FIRST_CALL_TRANSACTION to start SLAM and FIRST_CALL_TRANSACTION + 1 to stop it, and is
     * skipped silently when the service is absent.
     */
    private void applySlam(boolean on) {
        if(IS_FACTORY_MODE){
            return ;
        }
        Log.e(TAG, "applySlam " + on );
        IBinder ivslam =
                ServiceManager.getService("ivslam");
        final int START_SLAM =  IBinder.FIRST_CALL_TRANSACTION;
        final int STOP_SLAM =  IBinder.FIRST_CALL_TRANSACTION + 1;
        if (ivslam != null) {
            Parcel data = Parcel.obtain();
            try {
                ivslam.transact(on?START_SLAM:STOP_SLAM, data, null, 0);
            } catch (RemoteException ex) {
                Log.e(TAG, "Failed to applySlam ivslam", ex);
            } finally {
                data.recycle();
            }
        }
    }

    /**
     * Uses FIRST_CALL_TRANSACTION + 2 to start and + 3 to stop, sent to the hand shank service.
     */
    private void applyHandShank(boolean on) {
        if(IS_FACTORY_MODE){
            return ;
        }
        Log.e(TAG, "applyHandShank " + on );
        IBinder handshank =
                ServiceManager.getService("handshank_native");
        final int START_HANDSHANK =  IBinder.FIRST_CALL_TRANSACTION + 2;
        final int STOP_HANDSHANK =  IBinder.FIRST_CALL_TRANSACTION + 3;
        if (handshank != null) {
            Parcel data = Parcel.obtain();
            try {
                handshank.transact(on?START_HANDSHANK:STOP_HANDSHANK, data, null, 0);
            } catch (RemoteException ex) {
                Log.e(TAG, "Failed to applyHandShank", ex);
            } finally {
                data.recycle();
            }
        }
    }

    /**
     * Reads calibration text from the device and writes it to KALIBR_LOCAL_PATH. Text shorter than
     * 100 characters counts as absent and returns false, so connect then skips starting SLAM and
     * hand shank.
     */
    private boolean saveKalibrToLocal() {
        FileOutputStream fos = null;
        try {
            String s = readKalibr();
            if (s.length() < 100) {
                return false;
            }
            fos = new FileOutputStream(KALIBR_LOCAL_PATH);
            fos.write(s.getBytes());
            fos.flush();
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }


    /**
     * setReadable(true, false) grants read access to all users, not just the owner.
     */
    private boolean changeKalibrPer() {
        File f = new File(KALIBR_LOCAL_PATH);
        return f.setReadable(true, false);
    }

    private boolean changeOCPer() {
        File f = new File(OC_LOCAL_PATH);
        return f.setReadable(true, false);
    }

    /**
     * The mode comes from the persist.debug_a11gcameramode property and defaults to 0.
     */
    private void setCameraModeWhenConnect() {
            int mode = SystemProperties.getInt("persist.debug_a11gcameramode", 0);
        try {
            setCameraMode(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * delete() returns false when the file is already missing; detach ignores the result.
     */
    private boolean deleteLocalKalibr() {
        File f = new File(KALIBR_LOCAL_PATH);
        return f.delete();
    }
    private boolean deleteLocalOC() {
        File f = new File(OC_LOCAL_PATH);
        return f.delete();
    }

    @Override
    public void startA11GLauncher() throws RemoteException {
        startLauncherActivityForA11gScreen();
    }

    /**
     * Launches the launcher activity on the tracked HDMI display through setLaunchDisplayId. It
     * needs both a connected device and a display id greater than 0. FLAG_ACTIVITY_NEW_TASK is
     * needed because mContext is not an activity, and launch failures are only logged.
     */
    private void startLauncherActivityForA11gScreen() {
        if(IS_FACTORY_MODE){
            return ;
        }
        Slog.e(TAG,"startLauncherActivityForA11gScreen mIsDeviceConnected="+mIsDeviceConnected + ", mCurrentA11GDisplay=" + mCurrentA11GDisplay + ",mPowerOn="+mPowerOn);
        if (mIsDeviceConnected && mCurrentA11GDisplay>0) {
            Bundle bundle = ActivityOptions.makeBasic().setLaunchDisplayId(mCurrentA11GDisplay).toBundle();
            Intent intent = new Intent();
            intent.setClassName("com.invision.unitylauncher","com.invision.unity.activity.MainForUnityActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
            try{
                mContext.startActivity(intent, bundle);
            } catch (Exception e) {
                Log.e(TAG,"startActivity e=",e);
            }
        }
    }
    /**
     * Force-stops the whole launcher package. Unlike the start, this does not check the connection
     * or the display.
     */
    private void stopLauncherActivityForA11gScreen(){
        if(IS_FACTORY_MODE){
            return ;
        }
        ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        am.forceStopPackage("com.invision.unitylauncher");
    }


    /**
     * Sends NOTIFY_SLAM_APP_EXIT to ivslam with an empty parcel, and logs when the service is not
     * registered.
     */
    private void notifySlamAppExit() {
        if(IS_FACTORY_MODE){
            return ;
        }
        Log.e(TAG, "notifySlamAppExit");
        IBinder ivslam =
                ServiceManager.getService("ivslam");

        if (ivslam != null) {
            Parcel data = Parcel.obtain();
            try {
                ivslam.transact(NOTIFY_SLAM_APP_EXIT, data, null, 0);
            } catch (RemoteException ex) {
                Log.e(TAG, "Failed to notify exit slam apps", ex);
            } finally {
                data.recycle();
            }
        } else {
            Log.e(TAG, "notifySlamAppExit: ivslam was invalid");
        }
    }

    private PowerManager.WakeLock mWakeLock;
    /**
     * The 5000 ms acquire releases the lock by itself. Together with the wake lock flags, this
     * turns the screen on for a short time; the screen state is only logged.
     */
    private void wakeUp() {
        if(mPowerManager!=null){
            boolean isScreenOn = mPowerManager.isScreenOn();
            Log.e(TAG, "Wake up, isScreenOn = " + isScreenOn  );
            mWakeLock.acquire(5000);
        } else {
            Log.e(TAG, "mPowerManager was invalid!!!");
        }
    }
    @Override
    public int writeOC(String path) throws RemoteException {
        mContext.enforceCallingOrSelfPermission(android.Manifest.permission.MANAGE_USB, "writeOC");
        int result = 0;
        Log.e(TAG, "writeOC mIsDeviceConnected="+mIsDeviceConnected + path);
        if (mIsDeviceConnected) {
            mConnection.claimInterface(mInterface, true);
            FileInputStream fis = null;
            StringBuilder sb = new StringBuilder();
            StringBuilder sb_r = new StringBuilder();
            try {
                fis = new FileInputStream(path);
                int fileLen = 0;
                int readLen = 0;
                if ((fileLen = fis.available()) > 0) {
                    byte[] b = int2Bytes(fileLen);
                    result = mConnection.controlTransfer(0x40, 0xb5, 0, 0x10,  b,
                            b.length, USB_TIMEOUT_MILLIS);

                    byte[] file_buf = new byte[64];
                    while ((readLen = fis.read(file_buf)) > 0) {
                        sb.append(new String(file_buf, 0, readLen));
                        result = mConnection.controlTransfer(0x40, 0xb2, 0, 0x10, file_buf, readLen, USB_TIMEOUT_MILLIS);
                        if (result < 0) {
                            mConnection.releaseInterface(mInterface);
                            return result;
                        }
                    }
                }

                /* check data */
                byte[] b_r = new byte[4];
                result = mConnection.controlTransfer(0xc0, 0xb3, 0, 0x10, b_r,
                        b_r.length, USB_TIMEOUT_MILLIS);
                int fileLen_r = bytes2Int(b_r);
                Log.e(TAG, "writeOC filelen " + fileLen + ", flielen_r" + fileLen_r);
                if (fileLen != fileLen_r) {
                    Log.e(TAG, "writeOC failed for fileLen diff");
                    mConnection.releaseInterface(mInterface);
                    return -1;
                }

                int count = 0;
                int transferred = 0;
                byte[] file_buf_r  = new byte[64];
                while(transferred < fileLen_r) {
                    if ((fileLen_r - transferred) > 64) {
                        count = 64;
                    } else {
                        count = fileLen_r - transferred;
                    }
                    result = mConnection.controlTransfer(0xc0, 0xb4, 0, 0x10, file_buf_r, count, USB_TIMEOUT_MILLIS);
                    sb_r.append(new String(file_buf_r, 0, count));
                    transferred += count;
                }

                if (!(sb.toString()).equals(sb_r.toString())) {
                    Log.e(TAG, "writeOC failed for content diff" + sb.toString() + sb_r.toString());
                    mConnection.releaseInterface(mInterface);
                    return -1;
                }

                /* indicate fw end command */
                byte[] b = new byte[1];
                b[0]=(byte)0xaa;
                result = mConnection.controlTransfer(0x40, 0xb6, 0, 0x10, b, 1, USB_TIMEOUT_MILLIS);
                if (result < 0) {
                    Log.e(TAG, "writeOC 0xd6 failed ");
                    mConnection.releaseInterface(mInterface);
                    return result;
                }

                mConnection.releaseInterface(mInterface);
                return 0;
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            mConnection.releaseInterface(mInterface);
        }
        return -2;
    }

    @Override
    public String readOC() throws RemoteException {
        int result = 0;
        StringBuilder sb = new StringBuilder();
        if (mIsDeviceConnected) {
            mConnection.claimInterface(mInterface, true);
            try {
                byte[] b_r = new byte[4];
                result = mConnection.controlTransfer(0xc0, 0xb3, 0, 0x10, b_r,
                        b_r.length, USB_TIMEOUT_MILLIS);
                int fileLen_r = bytes2Int(b_r);
                Log.e(TAG, "readOC filelen " + fileLen_r);
                if (fileLen_r > 0) {
                    int count = 0;
                    int transferred = 0;
                    byte[] file_buf_r  = new byte[64];
                    while(transferred < fileLen_r) {
                        if ((fileLen_r - transferred) > 64) {
                            count = 64;
                        } else {
                            count = fileLen_r - transferred;
                        }
                        result = mConnection.controlTransfer(0xc0, 0xb4, 0, 0x10, file_buf_r, count, USB_TIMEOUT_MILLIS);
                        if (result < 0) {
                            mConnection.releaseInterface(mInterface);
                            return "";
                        }
                        sb.append(new String(file_buf_r, 0, count));
                        transferred += count;
                    }
                }
            } catch (Exception e) {
            }
            mConnection.releaseInterface(mInterface);
        }
        return sb.toString();
    }
    /**
     * Copies readOC's text to OC_LOCAL_PATH, with the same 100-character minimum as
     * saveKalibrToLocal. Connect ignores its result.
     */
    private boolean saveOCToLocal() {
        FileOutputStream fos = null;
        try {
            String s = readOC();
            if (s.length() < 100) {
                return false;
            }
            fos = new FileOutputStream(OC_LOCAL_PATH);
            fos.write(s.getBytes());
            fos.flush();
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    @Override
    public void notifyPowerState(boolean on) throws RemoteException {
        mPowerOn = on;
        if(on == false){
            stopLauncherActivityForA11gScreen();
        } else {
            startLauncherActivityForA11gScreen();
        }
    }
    /**
     * mSlideStart is the baseline of the current slide, with -1 meaning none. mSlidingLength is
     * the distance a slide must exceed before the volume changes one step.
     */
    int mSlideStart = -1;
    int mSlidingLength = 10;

    /**
     * Changes STREAM_MUSIC by one step and shows the system volume UI.
     */
    private void adjustVolume(boolean up) {
        if (up) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        } else {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Event 0 ends a slide, and event 1 reports a position. Moving more than 10 units below the
     * baseline raises the volume, and moving more than 10 above lowers it. The baseline resets
     * after each step: from 50, a value of 38 raises the volume and sets the baseline to 38, and a
     * following 45 does nothing.
     */
    public void onTpCallBack(int event, int value) {
        Slog.d(TAG, " onTpCallBack event = " + event + " value = " + value);
        switch (event) {
            case 0:
                mSlideStart = -1;
                break;
            case 1:
                if (mSlideStart == -1) {
                    mSlideStart = value;
                }
                int increment = value - mSlideStart;
                Log.e(TAG,"increment: " + increment);
                if ( increment < 0) {
                    if (-increment > mSlidingLength) {
                        adjustVolume(true);
                        mSlideStart = value;
                    }

                } else if ( increment > 0 ) {
                    if (increment > mSlidingLength) {
                        adjustVolume(false);
                        mSlideStart = value;
                    }
                }
                break;
            default:
                break;
        }
    }

}
