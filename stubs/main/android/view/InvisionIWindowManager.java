/*
 * Stand-in for the device window manager's InvisionIWindowManager, a host part that is not rebuilt
 * here. It only keeps what the four calls hand it, where the host's part (the example, a test) can
 * read it and send window events to the registered callbacks.
 */
package android.view;

import android.os.RemoteException;

import invision.IInvisionWindowCallback;

import java.util.ArrayList;
import java.util.List;

public final class InvisionIWindowManager {
    public static final List<IInvisionWindowCallback> sCallbacks = new ArrayList<>();
    public static int sForcedWidth;
    public static int sForcedHeight;
    public static float[] sLauncherMatrix;

    private InvisionIWindowManager() {
    }

    public static void registerInvisionWindowCallback(IInvisionWindowCallback callback) throws RemoteException {
        sCallbacks.add(callback);
    }

    public static void unRegisterInvisionWindowCallback(IInvisionWindowCallback callback) throws RemoteException {
        sCallbacks.remove(callback);
    }

    public static void setForcedDisplaySize(int width, int height) throws RemoteException {
        sForcedWidth = width;
        sForcedHeight = height;
    }

    public static void setLauncherMatrix(float[] matrix) throws RemoteException {
        sLauncherMatrix = matrix;
    }
}
