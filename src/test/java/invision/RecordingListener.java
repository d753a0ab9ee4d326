/*
 * Turns each window callback into a short string so a test can compare a whole event sequence with
 * one assertEquals. For example, onMotionDown(1, 2) adds "down 1.0 2.0".
 */
package invision;

import java.util.ArrayList;
import java.util.List;

/** A window listener that writes down each event it gets. */
class RecordingListener extends InvisionWindowHelper.Callback {
    /**
     * Events are kept in the order they arrive.
     */
    final List<String> events = new ArrayList<>();

    @Override public void onWindowCreate(String windowId, boolean isImeWindow) { events.add("create " + windowId + " " + isImeWindow); }
    @Override public void onWindowClose(String windowId) { events.add("close " + windowId); }
    @Override public void onWindowInDockChange(boolean windowInDock) { events.add("dock " + windowInDock); }
    @Override public void onWindowFocus(String windowId) { events.add("focus " + windowId); }
    @Override public void onMotionUp(float x, float y) { events.add("up " + x + " " + y); }
    @Override public void onMotionDown(float x, float y) { events.add("down " + x + " " + y); }
    @Override public void onMotionMove(float x, float y) { events.add("move " + x + " " + y); }
    @Override public void onEnter3dUI(boolean is3dui) { events.add("3dui " + is3dui); }
}
