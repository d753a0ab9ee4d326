/*
 * Relays window and touch events from the system window service to listeners in the same process.
 * One binder stub is built in the private constructor, receives each event and passes it to every
 * registered Callback in registration order. All threads share the callbacks list: registration,
 * unregistration and dispatch all lock on it. The stub is registered with InvisionIWindowManager
 * only while the list has listeners. Get the instance through getInstance, then pair each
 * registerCallback with an unRegisterCallback.
 */
package invision;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.view.IWindowManager;
import android.view.InvisionIWindowManager;

import java.util.ArrayList;
import java.util.List;

public class InvisionWindowHelper {
	/**
	 * The static field is looked up from ServiceManager only when this holder class is first used.
	 */
	static class WindowManagerHolder {  
        static final IWindowManager sWindowManager = IWindowManager.Stub.asInterface(      
                ServiceManager.getService("window"));  
    }  
	/**
	 * The same stub object is passed to both the register and the unregister calls.
	 */
	private IInvisionWindowCallback iCallback;
	/**
	 * Holds listeners in registration order. A listener added twice receives each event twice, and
	 * each remove drops one occurrence.
	 */
	private List<Callback> callbacks = new ArrayList<Callback>();
	private InvisionWindowHelper(Context context){
		iCallback = new IInvisionWindowCallback.Stub() {
			@Override
			public void onWindowCreate(String windowId,boolean isImeWindow) throws RemoteException {
				// Every event is dispatched while holding the callbacks lock, so register and
				// unregister from other threads wait for the loop to end. The loop runs over a copy,
				// so a handler may register or unregister listeners on the same thread.
				synchronized (callbacks) {
					for(Callback c:new ArrayList<Callback>(callbacks)){
						c.onWindowCreate(windowId,isImeWindow);
					}
				}
			}
			
			@Override
			public void onWindowClose(String windowId) throws RemoteException {
				// The remaining handlers follow the same copy-and-dispatch pattern as
				// onWindowCreate and differ only in the Callback method they call.
				synchronized (callbacks) {
					for(Callback c:new ArrayList<Callback>(callbacks)){
						c.onWindowClose(windowId);
					}
				}
			}

			@Override
			public void onWindowInDockChange(boolean windowInDock)
					throws RemoteException {
				synchronized (callbacks) {
					for(Callback c:new ArrayList<Callback>(callbacks)){
						c.onWindowInDockChange(windowInDock);
					}
				}
			}

			@Override
			public void onWindowFocus(String windowId) throws RemoteException {
				synchronized (callbacks) {
					for(Callback c:new ArrayList<Callback>(callbacks)){
						c.onWindowFocus(windowId);
					}
				}
			}

			@Override
			public void onMotionUp(float x,float y) throws RemoteException {
				synchronized (callbacks) {
					for(Callback c:new ArrayList<Callback>(callbacks)){
						c.onMotionUp(x, y);
					}
				}
			}

			@Override
			public void onMotionDown(float x,float y) throws RemoteException {
				synchronized (callbacks) {
					for(Callback c:new ArrayList<Callback>(callbacks)){
						c.onMotionDown(x, y);
					}
				}
			}

			@Override
			public void onMotionMove(float x,float y) throws RemoteException {
				synchronized (callbacks) {
					for(Callback c:new ArrayList<Callback>(callbacks)){
						c.onMotionMove(x, y);
					}
				}
			}
			
			@Override
			public void onEnter3dUI(boolean is3dui) throws RemoteException {
				synchronized (callbacks) {
					for(Callback c:new ArrayList<Callback>(callbacks)){
						c.onEnter3dUI(is3dui);
					}
				}
			}
		};
	}
	
	private static InvisionWindowHelper instance = null;
	/**
	 * Only the first call builds the instance, and later calls return it whatever context they
	 * pass.
	 */
	public static InvisionWindowHelper getInstance(Context context){
		if(instance==null){
			instance = new InvisionWindowHelper(context);
		}
		return instance;
	}
	public void registerCallback(Callback c){
		synchronized (callbacks) {
			// The binder callback is registered only when the first listener arrives. On a
			// RemoteException the listener is not added, so the next registration tries again.
			if(callbacks.size()==0){
				try {
					InvisionIWindowManager.registerInvisionWindowCallback(iCallback);
				} catch (RemoteException e) {
					return;
				}
			}
			callbacks.add(c);
		}
	}
	/**
	 * Removes one occurrence of c. When the list becomes empty the stub is unregistered and any
	 * RemoteException is ignored. Removing a listener when the list is already empty still calls
	 * unregister.
	 */
	public void unRegisterCallback(Callback c){
		synchronized (callbacks) {
			callbacks.remove(c);
			if(callbacks.size()==0){
				try {
					InvisionIWindowManager.unRegisterInvisionWindowCallback(iCallback);
				} catch (RemoteException e) {}
			}
		}
	}
	/**
	 * Every method body is empty, so a subclass overrides only the events it needs.
	 */
	public static class Callback{
		public void onWindowCreate(String windowId,boolean isImeWindow) {};
		public void onWindowClose(String windowId) {};
		public void onWindowInDockChange(boolean windowInDock) {};
		public void onWindowFocus(String windowId) {};
		public void onMotionUp(float x,float y) {};
		public void onMotionDown(float x,float y) {};
		public void onMotionMove(float x,float y) {};
		public void onEnter3dUI(boolean is3dui){};
	};
}
