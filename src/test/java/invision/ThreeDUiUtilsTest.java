/*
 * Tests ThreeDUiUtils against Robolectric's package manager, ShadowInjectingInputManager,
 * InvisionIWindowManager's static fields and the main looper. It covers how installed packages are
 * sorted into 2D and VR, how motion and key events are built for injection, how a held volume key
 * becomes a touch delivered through the window callbacks, and how the launcher matrix is passed
 * on. setUp clears the static state these classes keep: callbacks, the helper singleton and the
 * injected events. Without that, one test's leftovers would show up in the next.
 */
package invision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.InputDevice;
import android.view.InvisionIWindowManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import invision.stubs.ShadowInjectingInputManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ThreeDUiUtilsTest {

    @Before
    public void setUp() {
        InvisionIWindowManager.sCallbacks.clear();
        ReflectionHelpers.setStaticField(InvisionWindowHelper.class, "instance", null);
        ShadowInjectingInputManager.injected.clear();
    }

    /**
     * Builds a PackageInfo whose applicationInfo carries the given metaData (null means none) and
     * installs it. It adds each activity so lookups by component resolve, and returns the shadow
     * so a caller can attach intent filters.
     */
    private static ShadowPackageManager install(String packageName, Bundle metaData, String... activities) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = metaData;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        for (String activity : activities) {
            pm.addActivityIfNotPresent(new ComponentName(packageName, activity));
        }
        return pm;
    }

    /**
     * Only the category differs between callers. The classifications below turn on it.
     */
    private static IntentFilter filterWithCategory(String category) {
        IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
        filter.addCategory(category);
        return filter;
    }

    @Test
    public void classifiesAppsAs2dOrVr() {
        // is2dApp takes a package name, while isVrApp takes a "package/.Activity" component
        // string. A package with no metadata and no VR category counts as 2D, and isVrApp answers
        // 0.
        install("com.plain", null, "com.plain.Main");
        assertTrue(ThreeDUiUtils.is2dApp("com.plain"));
        assertEquals(0, ThreeDUiUtils.isVrApp("com.plain/.Main"));

        Bundle vr = new Bundle();
        // Putting VR_DISPLAY_MODE under META_DATA_DISPLAY_MODE marks the whole application VR,
        // with no intent filter needed.
        vr.putString(ThreeDUiUtils.META_DATA_DISPLAY_MODE, ThreeDUiUtils.VR_DISPLAY_MODE);
        install("com.marked", vr, "com.marked.Main");
        assertFalse(ThreeDUiUtils.is2dApp("com.marked"));
        assertEquals(ThreeDUiUtils.SNAPDRAGON_VR, ThreeDUiUtils.isVrApp("com.marked/.Main"));

        install("com.snapdragon", null, "com.snapdragon.Main").addIntentFilterForActivity(
                new ComponentName("com.snapdragon", "com.snapdragon.Main"),
                filterWithCategory("com.qti.intent.category.SNAPDRAGON_VR"));
        assertFalse(ThreeDUiUtils.is2dApp("com.snapdragon"));
        assertEquals(ThreeDUiUtils.SNAPDRAGON_VR, ThreeDUiUtils.isVrApp("com.snapdragon/.Main"));

        // Only the Vr activity carries the category, and the other activity answers 0, so isVrApp
        // decides per activity, not per package.
        install("com.wave", null, "com.wave.Vr", "com.wave.Other").addIntentFilterForActivity(
                new ComponentName("com.wave", "com.wave.Vr"),
                filterWithCategory("com.htc.intent.category.VRAPP"));
        assertEquals(ThreeDUiUtils.WAVE_VR, ThreeDUiUtils.isVrApp("com.wave/.Vr"));
        assertEquals(0, ThreeDUiUtils.isVrApp("com.wave/.Other"));
    }

    @Test
    public void injectsMotionAndKeyEvents() {
        // Argument order is source, action, event time, x, y, pressure. The assertions below read
        // each one back from the injected event.
        ThreeDUiUtils.injectMotionEvent(InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.ACTION_DOWN, 1234L, 10f, 20f, 0.5f);
        ThreeDUiUtils.injectKeyEvent(5678L, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        assertEquals(2, ShadowInjectingInputManager.injected.size());
        MotionEvent motion = (MotionEvent) ShadowInjectingInputManager.injected.get(0);
        assertEquals(InputDevice.SOURCE_TOUCHSCREEN, motion.getSource());
        assertEquals(MotionEvent.ACTION_DOWN, motion.getAction());
        assertEquals(10f, motion.getX(), 0f);
        assertEquals(20f, motion.getY(), 0f);
        assertEquals(0.5f, motion.getPressure(), 0f);
        assertEquals(1234L, motion.getEventTime());
        KeyEvent key = (KeyEvent) ShadowInjectingInputManager.injected.get(1);
        assertEquals(KeyEvent.ACTION_UP, key.getAction());
        assertEquals(KeyEvent.KEYCODE_BACK, key.getKeyCode());
        // The injected key event carries the virtual-keyboard device id.
        assertEquals(KeyCharacterMap.VIRTUAL_KEYBOARD, key.getDeviceId());
    }

    @Test
    public void volumeKeyMocksATouchAtTheScreenCentre() {
        RecordingListener listener = new RecordingListener();
        InvisionWindowHelper.getInstance(RuntimeEnvironment.getApplication()).registerCallback(listener);
        // Passes the helper's own window-manager-side callback to ThreeDUiUtils. Its touches then
        // reach the listener by the same route real window events take.
        ThreeDUiUtils.setInvisionWindowCallback(InvisionIWindowManager.sCallbacks.get(0));
        // Forwards every message to ThreeDUiUtils.handleMessage. Anything ThreeDUiUtils posts to
        // this handler runs only when the test advances the main looper.
        Handler policyHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                ThreeDUiUtils.handleMessage(message, this);
            }
        };
        // Built the same way RecordingListener prints floats, so it compares as text.
        String centre = ThreeDUiUtils.WIDTH_3DUI / 2f + " " + ThreeDUiUtils.HEIGHT_3DUI / 2f;

        ThreeDUiUtils.handleMockKey(KeyEvent.KEYCODE_VOLUME_UP, policyHandler, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        ThreeDUiUtils.handleMockKey(KeyEvent.KEYCODE_VOLUME_UP, policyHandler, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The expected down, two moves and up, all at the centre, come from the press, the 25 ms
        // it is held and the release. The later KEYCODE_A press adds no event.
        ThreeDUiUtils.handleMockKey(KeyEvent.KEYCODE_A, policyHandler, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(Arrays.asList("down " + centre, "move " + centre, "move " + centre, "up " + centre),
                listener.events);
    }

    @Test
    public void launcherMatrixReachesTheWindowManager() {
        float[] matrix = ThreeDUiUtils.Position.FRONT.getData();
        ThreeDUiUtils.setLauncherMatrix(matrix);
        // assertSame shows the caller's array is handed on, not copied. Later changes to it are
        // seen on the window manager side.
        assertSame(matrix, InvisionIWindowManager.sLauncherMatrix);
    }
}
