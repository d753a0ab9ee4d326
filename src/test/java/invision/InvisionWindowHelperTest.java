/*
 * Checks how InvisionWindowHelper sits between the window manager and its listeners. However many
 * listeners are registered, it hands InvisionIWindowManager one IInvisionWindowCallback and
 * forwards each event to every listener in order. It removes that callback only when the last
 * listener leaves. The window manager side here is the static sCallbacks list, so setUp empties it
 * and clears the helper singleton before each test; otherwise callbacks and listeners from one
 * test would still be there in the next.
 */
package invision;

import static org.junit.Assert.assertEquals;

import android.view.InvisionIWindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InvisionWindowHelperTest {

    @Before
    public void setUp() {
        InvisionIWindowManager.sCallbacks.clear();
        // "instance" must match the name of the helper's private static singleton field, or the
        // reflection call fails.
        ReflectionHelpers.setStaticField(InvisionWindowHelper.class, "instance", null);
    }

    @Test
    public void everyWindowEventReachesEveryListener() throws Exception {
        InvisionWindowHelper helper = InvisionWindowHelper.getInstance(RuntimeEnvironment.getApplication());
        RecordingListener first = new RecordingListener();
        RecordingListener second = new RecordingListener();
        helper.registerCallback(first);
        helper.registerCallback(second);
        // Two listeners but a single entry shows that the helper registers itself once and
        // multiplexes the rest.
        assertEquals(1, InvisionIWindowManager.sCallbacks.size());

        IInvisionWindowCallback windowManagerSide = InvisionIWindowManager.sCallbacks.get(0);
        windowManagerSide.onWindowCreate("w1", false);
        windowManagerSide.onWindowClose("w1");
        windowManagerSide.onWindowInDockChange(true);
        windowManagerSide.onWindowFocus("w2");
        windowManagerSide.onMotionDown(1, 2);
        windowManagerSide.onMotionMove(3, 4);
        windowManagerSide.onMotionUp(5, 6);
        windowManagerSide.onEnter3dUI(true);
        // The float arguments appear as "1.0" and so on because RecordingListener concatenates
        // them as floats.
        java.util.List<String> expected = Arrays.asList("create w1 false", "close w1", "dock true",
                "focus w2", "down 1.0 2.0", "move 3.0 4.0", "up 5.0 6.0", "3dui true");
        assertEquals(expected, first.events);
        assertEquals(expected, second.events);

        helper.unRegisterCallback(first);
        // The entry survives removing first because second is still registered; only the last
        // removal takes it out.
        assertEquals(1, InvisionIWindowManager.sCallbacks.size());
        helper.unRegisterCallback(second);
        assertEquals(0, InvisionIWindowManager.sCallbacks.size());
    }

    @Test
    public void aListenerMayUnregisterItselfDuringAnEvent() throws Exception {
        InvisionWindowHelper helper = InvisionWindowHelper.getInstance(RuntimeEnvironment.getApplication());
        RecordingListener second = new RecordingListener();
        // This listener unregisters itself while the event is being dispatched, and second is
        // registered after it. The assertion below expects second to get the event anyway, so
        // dispatch must neither throw nor skip the next listener when the list changes under it.
        helper.registerCallback(new InvisionWindowHelper.Callback() {
            @Override
            public void onWindowFocus(String windowId) {
                helper.unRegisterCallback(this);
            }
        });
        helper.registerCallback(second);
        InvisionIWindowManager.sCallbacks.get(0).onWindowFocus("w1");
        assertEquals(Arrays.asList("focus w1"), second.events);
    }
}
