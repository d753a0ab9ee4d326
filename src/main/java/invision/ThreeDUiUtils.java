/*
 * Static helpers for a headset UI layer: bit flags for window edit states, startup configuration
 * read from system properties, preset 4x4 placement matrices for app panels, input event
 * injection, and checks that sort packages into 2D, Snapdragon VR or Wave VR apps using package
 * manager metadata, intent filters and activity queries. The debug pointer path runs in two steps:
 * handleMockKey turns volume-key presses into private message codes posted to a Handler, and those
 * messages must then be passed to handleMessage, which calls the callback stored by
 * setInvisionWindowCallback with the centre of the 3D UI surface. The Handler and callback sit in
 * unsynchronised public static fields shared by every caller in the process.
 */
package invision;

import android.app.AppGlobals;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;
import android.view.InputDevice;
import android.view.InvisionIWindowManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

/**
 * @hide
 */
public class ThreeDUiUtils {
    /**
     * Each flag is a distinct power of two, from 1 up to 2097152 (bit 21), so several can be OR-ed
     * into one int mask; for example FULL_SCREEN | HIDDEN gives 12, and (mask & EDIT_FLAG_HIDDEN)
     * != 0 tests one of them.
     */
    public static final int EDIT_FLAG_FIXED = 1;
    public static final int EDIT_FLAG_DRAG = 2;
    public static final int EDIT_FLAG_FULL_SCREEN = 4;
    public static final int EDIT_FLAG_HIDDEN = 8;
    public static final int EDIT_FLAG_VRMODE = 16;
    public static final int EDIT_FLAG_PULLFAR = 32;
    public static final int EDIT_FLAG_PULLNEAR = 64;
    public static final int EDIT_FLAG_SCALELARGE = 128;
    public static final int EDIT_FLAG_SCALESMALL = 256;
    public static final int EDIT_FLAG_3DOFMODE = 512;
    public static final int EDIT_FLAG_HOMEAPP = 1024;
    public static final int EDIT_FLAG_PORTMODE = 2048;
    public static final int EDIT_FLAG_SPLITSCREEN = 4096;
    public static final int EDIT_FLAG_NOTOUCHABLE = 8192;
    public static final int EDIT_FLAG_AUTOBT = 16384;
    public static final int EDIT_FLAG_Y_ROTATE_ONLY = 32768;
    public static final int EDIT_FLAG_SUBLAUNCHER = 65536;
    public static final int EDIT_FLAG_CAMERA_PREVIEW = 131072;
    public static final int EDIT_FLAG_WIDGET = 262144;
    public static final int EDIT_FLAG_HIDDEN_FOREVER = 524288;
    public static final int EDIT_FLAG_NEEDUPDATE = 1048576;
    public static final int EDIT_FLAG_3DPOPUP = 2097152;

    /**
     * Read once when the class initialises, like every property-backed static final here, so
     * changing persist.debug_2d takes effect only in a new process; when it is 1, IS_SUPPORT is
     * false and isVrApp returns 0 for everything.
     */
    public static final boolean IS_DEBUG_2D = SystemProperties.getInt("persist.debug_2d", 0) == 1;
    public static final int SYSTEMUI_FLAG_FULLSCREEN = 1;
    public static final int SYSTEMUI_FLAG_SPLITSCREEN = 2;
    public static final boolean IS_SUPPORT = !IS_DEBUG_2D;

    public static final boolean IS_SUPPORT_FULLSCREEN = IS_SUPPORT;
    public static final boolean IS_AIR = true;
    public static final boolean IS_MOCK_VOLUME_UP = true;
    public static final boolean IS_MOCK_F12 = true;
    public static final boolean IS_PANIC_PRESS_KILL_TOP = true;
    public static final boolean IS_LONG_PRESS_BACK_EXIT_FULLSCREEN = true;
    /**
     * Private message codes, so only handleMockKey and handleMessage's own reposting create them.
     */
    private static final int MSG_DEBUG_MOTION_MOVE = 10000;
    private static final int MSG_DEBUG_MOTION_DOWN = 10001;
    private static final int MSG_DEBUG_MOTION_UP = 10002;
    public static final int SNAPDRAGON_VR = 1;
    public static final int WAVE_VR = 2;

    public static Handler mBackHandler = null;
    public static boolean mForbiddenBack = false;
    /**
     * Receives the synthetic pointer events; while it is null, handleMessage still runs its timing
     * loop but delivers nothing.
     */
    public static IInvisionWindowCallback mInvisionWindowCallback;

    public static final String VR_DISPLAY_MODE = "vr";

    public static final boolean IS_DEBUG_ALLKEYCENTER = SystemProperties.getBoolean("persist.debug_allkeycenter", true);
    public static final int ENTER_VR_WAIT_TIME = SystemProperties.getInt("persist.debug_enter_vr_wait", 1000);
    /**
     * Each whitelist is one plain string searched with String.contains, so a package counts as
     * listed wherever its name appears in the text; no separator is needed, and "com.a" matches a
     * value holding "com.a.game".
     */
    private static final String VR_MODE_WHITELIST1 = SystemProperties.get("persist.debug_vrmode_whitelist1", "");
    private static final String VR_MODE_WHITELIST2 = SystemProperties.get("persist.debug_vrmode_whitelist2", "");
    private static final String VR_MODE_WHITELIST3 = SystemProperties.get("persist.debug_vrmode_whitelist3", "");

    public static final String META_DATA_DISPLAY_MODE = "invision.display_mode";

    public static final String META_DATA_WAVE_NUMCONTROLLER = "com.htc.vr.content.NumController";
    public static final String META_DATA_WAVE_NUMDOFHMD = "com.htc.vr.content.NumDoFHmd";
    public static final String META_DATA_WAVE_NUMDOFCONTROLLER = "com.htc.vr.content.NumDoFController";
    public static final String META_DATA_WAVE_SDKVERSION = "minWaveSDKVersion";

    public static final boolean IS_OPEN_3DOF = SystemProperties.getInt("persist.debug_3dofmode", 0) == 1;
    public static final boolean IS_OPEN_3DOF_LAUNCHERONLY = SystemProperties.getInt("persist.debug_3dofmodeLauncher", 0) == 1;
    public static final boolean IS_SCALE_SCREEN = SystemProperties.getInt("persist.scalescreen", 1) == 1;
    public static final boolean IS_ROTATE_SCREEN = SystemProperties.getInt("persist.rotatescreen", 0) == 1;
    public static final boolean IS_USE_WIDGET_LAUNCHER = SystemProperties.getInt("persist.use_widgetlauncher", 0) == 1;
    /**
     * With persist.rotatescreen set to 1, the two properties swap roles: the defaults give 720
     * wide and 1280 high instead of 1280 by 720.
     */
    public static final int WIDTH_3DUI = IS_ROTATE_SCREEN ? SystemProperties.getInt("persist.debug_3dui_height", 720) :
            SystemProperties.getInt("persist.debug_3dui_width", 1280);
    public static final int HEIGHT_3DUI = IS_ROTATE_SCREEN ? SystemProperties.getInt("persist.debug_3dui_width", 1280) :
            SystemProperties.getInt("persist.debug_3dui_height", 720);

    /**
     * The properties are in hundredths and the z values are negated: the defaults 185, 100 and 100
     * give z = -1.85, x scale = 1.0 and z2 = -1.0.
     */
    private static final float APP_Z_COORDINATE = -SystemProperties.getInt("persist.debug_app_z",185)/100f;
    private static final float APP_X_COORDINATE = SystemProperties.getInt("persist.debug_app_x",100)/100f;
    private static final float APP_Z2_COORDINATE = -SystemProperties.getInt("persist.debug_app_z2",100)/100f;

    /**
     * In every preset below, the 13th to 15th constructor arguments hold the x, y and z offset,
     * the 16th is 1, and the first twelve hold the rotation and scale.
     */
    public static class Position {
        /**
         * Scales x and y by APP_X_COORDINATE and offsets z by APP_Z2_COORDINATE; with default
         * properties this is a unit-scale panel at z = -1.
         */
        public static final ModelMatrix FULL_SCREEN = new ModelMatrix(APP_X_COORDINATE, 0, 0, 0,
                                                                      0, APP_X_COORDINATE, 0, 0,
                                                                      0, 0, 1, 0,
                                                                      0, 0, APP_Z2_COORDINATE, 1);


        public static final ModelMatrix FRONT = new ModelMatrix(1, 0, 0, 0,
                0, 1, 0, 0,
                0, 0, 1, 0,
                0, 0, APP_Z_COORDINATE, 1);

        /**
         * Scaling by 100 and offsetting by 100 keeps the same ratio as a unit panel at distance 1,
         * so it covers the same view angle while sitting much farther out.
         */
        public static final ModelMatrix FRONT_100 = new ModelMatrix(100, 0, 0, 0,
                0, 100, 0, 0,
                0, 0, 1, 0,
                0, 0, -100, 1);

        public static final ModelMatrix FRONT_FIRST_APP = new ModelMatrix(1, 0, 0, 0,
                0, 1, 0, 0,
                0, 0, 1, 0,
                0.2f, -0.2f, -1, 1);

        /**
         * The values are cos and sin of 45 degrees (0.70710677), turning the panel about y; the
         * offset -1.0606601 equals 1.5 × 0.70710677 on both x and z, so the panel sits 1.5 units
         * out along that turned direction.
         */
        public static final ModelMatrix FRONT_30ANGLE_LEFT = new ModelMatrix(0.70710677f, 0, -0.70710677f, 0, 0, 1, 0, 0, 0.70710677f, 0, 0.70710677f, 0, -1.0606601f, 0, -1.0606601f, 1);
        public static final ModelMatrix FRONT_30ANGLE_RIGHT = new ModelMatrix(0.70710677f, 0, 0.70710677f, 0, 0, 1, 0, 0, -0.70710677f, 0, 0.70710677f, 0, 1.0606601f, 0, -1.0606601f, 1);

        /**
         * 0.965926 and 0.258819 are cos and sin of 15 degrees; the offset is (0, 0,
         * APP_Z_COORDINATE) turned by the same angle, so the panel keeps its distance. With the
         * default z of -1.85 the offset becomes y = 0.479, z = -1.787, and FRONT_15ANGLE_RIGHT
         * does the same on x.
         */
        public static final ModelMatrix FRONT_15ANGLE_TOP = new ModelMatrix(1, 0, 0, 0, 0, 0.965926f, 0.258819f, 0,
                0, -0.258819f, 0.965926f, 0,  0, -0.258819f * APP_Z_COORDINATE, 0.965926f * APP_Z_COORDINATE, 1);

        public static final ModelMatrix FRONT_15ANGLE_RIGHT = new ModelMatrix(0.965926f, 0, 0.258819f, 0, 0, 1, 0, 0,
                -0.258819f, 0, 0.965926f, 0, -0.258819f * APP_Z_COORDINATE, 0, 0.965926f * APP_Z_COORDINATE, 1);

        /**
         * Unlike the other presets it is not final, so any caller can replace it at runtime.
         */
        public static ModelMatrix UNITY_LAUNCHER_MATRIX = new ModelMatrix(1, 0, 0, 0,
                                                                   0, 1, 0, 0,
                                                                   0, 0, 1, 0,
                                                                   0, 0, APP_Z_COORDINATE, 1);
    }

    /**
     * Volume down, volume up and key code 250 all map to a pointer press on key down and a release
     * on key up; the method returns false for every key, including these, and needs a non-null
     * handler for them.
     */
    public static boolean handleMockKey(int keyCode, Handler handler, boolean isPressed) {
        Log.e("MY_TAG_Z", "keycode = " + keyCode + isPressed);

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case 250:
                if (isPressed) {
                    handler.sendEmptyMessage(MSG_DEBUG_MOTION_DOWN);
                } else {
                    handler.sendEmptyMessage(MSG_DEBUG_MOTION_UP);
                }
                return false;
        }
        return false;
    }

    /**
     * A DOWN message reports a press at the surface centre (640, 360 with the defaults) and starts
     * a MOVE loop every 10 ms; each MOVE reposts itself, so moves repeat until an UP message
     * removes the pending one. Any other message code is ignored, and the result is always false.
     */
    public static boolean handleMessage(Message message, Handler handler) {
        switch (message.what) {
            case MSG_DEBUG_MOTION_MOVE:
                // The next tick is queued before the callback runs, so a RemoteException from the
                // callback is only printed and the 10 ms loop keeps going.
                handler.sendEmptyMessageDelayed(MSG_DEBUG_MOTION_MOVE, 10);
                if (mInvisionWindowCallback != null) {
                    try {
                        mInvisionWindowCallback.onMotionMove(WIDTH_3DUI / 2f, HEIGHT_3DUI / 2f);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case MSG_DEBUG_MOTION_DOWN:
                handler.sendEmptyMessageDelayed(MSG_DEBUG_MOTION_MOVE, 10);
                if (mInvisionWindowCallback != null) {
                    try {
                        mInvisionWindowCallback.onMotionDown(WIDTH_3DUI / 2f, HEIGHT_3DUI / 2f);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case MSG_DEBUG_MOTION_UP:
                // Removing the queued MOVE first means no move report follows the release on this
                // handler.
                handler.removeMessages(MSG_DEBUG_MOTION_MOVE);
                if (mInvisionWindowCallback != null) {
                    try {
                        mInvisionWindowCallback.onMotionUp(WIDTH_3DUI / 2f, HEIGHT_3DUI / 2f);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Builds a single-pointer event whose down time and event time are both `when`, and picks the
     * device id from the first device that supports inputSource. Asynchronous injection returns
     * without waiting for the event to be dispatched.
     */
    public static void injectMotionEvent(int inputSource, int action, long when, float x, float y, float pressure) {
        final float DEFAULT_SIZE = 1.0f;
        final int DEFAULT_META_STATE = 0;
        final float DEFAULT_PRECISION_X = 1.0f;
        final float DEFAULT_PRECISION_Y = 1.0f;
        final int DEFAULT_EDGE_FLAGS = 0;

        Log.e("MY_TEST", "injectMotionEvent pressure " + pressure);

        MotionEvent event = MotionEvent.obtain(when, when, action, x, y,
                pressure, DEFAULT_SIZE, DEFAULT_META_STATE, DEFAULT_PRECISION_X,
                DEFAULT_PRECISION_Y, getInputDeviceId(inputSource),
                DEFAULT_EDGE_FLAGS);
        // MotionEvent.obtain takes no source argument, so the source is set separately so the
        // event is routed as that input class.
        event.setSource(inputSource);
        InputManager.getInstance().injectInputEvent(event,
                InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
    }

    public static void injectKeyEvent(long now, int action, int keyCode) {
        // Repeat count, meta state, scan code and flags are all 0, and the device id is the
        // virtual keyboard; callers send the down and up actions as separate calls.
        KeyEvent event = new KeyEvent(now, now, action, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD);
        InputManager.getInstance().injectInputEvent(event, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
    }

    /**
     * Scans devices in the order getDeviceIds returns them and takes the first whose sources
     * include every bit of inputSource; if none matches it falls back to 0.
     */
    private static int getInputDeviceId(int inputSource) {
        final int DEFAULT_DEVICE_ID = 0;
        int[] devIds = InputDevice.getDeviceIds();
        for (int devId : devIds) {
            InputDevice inputDev = InputDevice.getDevice(devId);
            if (inputDev.supportsSource(inputSource)) {
                return devId;
            }
        }
        return DEFAULT_DEVICE_ID;
    }

    private static boolean inVrModeWhiteList(String packageName) {
        return VR_MODE_WHITELIST1.contains(packageName) ||
                VR_MODE_WHITELIST2.contains(packageName) ||
                VR_MODE_WHITELIST3.contains(packageName);
    }

    public static void setBackHandle(Handler h) {
        mBackHandler = h;
    }

    public static void setInvisionWindowCallback(IInvisionWindowCallback s) {
        mInvisionWindowCallback = s;
    }

    /**
     * @param packageName
     * @return false if this app is VR mode.
     */
    public static boolean is2dApp(String packageName) {
        // Any one of three signs marks the package as not 2D, checked in this order: listed in a
        // whitelist, manifest metadata invision.display_mode equal to "vr", or any intent filter
        // with the Snapdragon VR category. A RemoteException is printed, and the package is then
        // treated as 2D. The Wave activity check in isVrApp is not done here.
        if (inVrModeWhiteList(packageName)) {
            return false;
        }

        IPackageManager pm = AppGlobals.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES, UserHandle.myUserId());
            if (ai != null && ai.metaData != null &&
                    VR_DISPLAY_MODE.equals(ai.metaData.getString(META_DATA_DISPLAY_MODE, ""))) {
                return false;
            }

            // getAllIntentFilters returns a parcelled slice, and getList unwraps it into an
            // ordinary list.
            List<IntentFilter> filter = pm.getAllIntentFilters(packageName).getList();
            if (filter != null && filter.size() > 0) {
                for (IntentFilter intentFilter : filter) {
                    if (intentFilter.hasCategory("com.qti.intent.category.SNAPDRAGON_VR")) {
                       return false;
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * @param componentName
     * @return 0 if this app is not VR mode, 1 is Snapdragon VR app, 2 is Wave VR app
     */
    public static int isVrApp(String componentName) {
        // componentName must be in flattened "package/class" form, for example
        // "com.a.game/.MainActivity"; the whitelist and metadata checks use only its package part.
        if (IS_DEBUG_2D) {
            return 0;
        }

        ComponentName cn = ComponentName.unflattenFromString(componentName);
        if (inVrModeWhiteList(cn.getPackageName())) {
            return 1;
        }

        IPackageManager pm = AppGlobals.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(cn.getPackageName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES, UserHandle.myUserId());
            if (ai != null && ai.metaData != null &&
                    VR_DISPLAY_MODE.equals(ai.metaData.getString(META_DATA_DISPLAY_MODE, ""))) {
                return 1;
            }

            List<IntentFilter> filter = pm.getAllIntentFilters(cn.getPackageName()).getList();
            if (filter != null && filter.size() > 0) {
                for (IntentFilter intentFilter : filter) {
                    if (intentFilter.hasCategory("com.qti.intent.category.SNAPDRAGON_VR")) {
                        return 1;
                    }
                }
            }

            // Wave check: activities in the package that carry the HTC VR app category are
            // queried, and the result is 2 only when one of them is exactly this component. The
            // Snapdragon checks run first, so a package matching both kinds returns 1.
            Intent intent = new Intent();
            intent.addCategory("com.htc.intent.category.VRAPP");
            intent.setPackage(cn.getPackageName());
            List<ResolveInfo> result = pm.queryIntentActivities(intent, intent.getType(), PackageManager.GET_SIGNATURES, UserHandle.myUserId()).getList();
            for (ResolveInfo ri : result) {
                if (ri.getComponentInfo().getComponentName().equals(cn)) {
                    return 2;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return 0;
    }

    private static boolean mIn3dUI = false;
    public static void setIn3dUI(boolean is3dui) {
        mIn3dUI = is3dui;
    }

    /**
     * Passes the matrix on to the window manager's launcher matrix; a RemoteException is printed
     * and then ignored.
     */
    public static void setLauncherMatrix(float[] matrix) {
        try {
            Log.i("3dlauncher", "setLauncherMatrix in threeduiutils");
            InvisionIWindowManager.setLauncherMatrix(matrix);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
