/*
 * Stand-in for the host input manager's event injection: it keeps the injected events in order
 * where the host's part can read them.
 */
package invision.stubs;

import android.hardware.input.InputManager;
import android.view.InputEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;

import java.util.ArrayList;
import java.util.List;

@Implements(InputManager.class)
public class ShadowInjectingInputManager extends ShadowInputManager {
    public static final List<InputEvent> injected = new ArrayList<>();

    @Implementation
    @Override
    protected boolean injectInputEvent(InputEvent event, int mode) {
        // Events are only recorded, never dispatched, and success is always reported; the real
        // manager can return false.
        injected.add(event);
        return true;
    }
}
