package invision;

/**
 * Window events that the window manager sends to a registered callback.
 * @hide
 */
oneway interface IInvisionWindowCallback {
    void onWindowCreate(String windowId, boolean isImeWindow);
    void onWindowClose(String windowId);
    void onWindowInDockChange(boolean windowInDock);
    void onWindowFocus(String windowId);
    void onMotionUp(float x, float y);
    void onMotionDown(float x, float y);
    void onMotionMove(float x, float y);
    void onEnter3dUI(boolean is3dui);
}
