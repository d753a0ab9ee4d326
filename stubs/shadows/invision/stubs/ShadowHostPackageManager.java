/*
 * Stand-in for two calls of the host's package manager that Robolectric's own proxy refuses:
 * getAllIntentFilters and queryIntentActivities, answered from the application's PackageManager.
 * Every other call goes to Robolectric's proxy.
 */
package invision.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ParceledListSlice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class ShadowHostPackageManager extends ShadowActivityThread {

    @Implementation
    public static Object getPackageManager() {
        Object robolectricProxy = ShadowActivityThread.getPackageManager();
        // Unlike the real ActivityThread, which caches one IPackageManager, this builds a new
        // proxy on every call.
        return Proxy.newProxyInstance(IPackageManager.class.getClassLoader(),
                new Class<?>[] {IPackageManager.class}, (proxy, method, args) -> {
                    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
                    switch (method.getName()) {
                        case "getAllIntentFilters":
                            return new ParceledListSlice<>(intentFilters(pm, (String) args[0]));
                        case "queryIntentActivities":
                            // Only the intent and flags reach the answer; the resolved type and
                            // user id that the real service takes are ignored.
                            return new ParceledListSlice<>(pm.queryIntentActivities((Intent) args[0],
                                    ((Number) args[2]).intValue()));
                        default:
                            try {
                                return method.invoke(robolectricProxy, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                    }
                });
    }

    private static List<IntentFilter> intentFilters(PackageManager pm, String packageName)
            throws PackageManager.NameNotFoundException {
        List<IntentFilter> filters = new ArrayList<>();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return filters;
        }
        if (info.activities != null) {
            for (ActivityInfo activity : info.activities) {
                filters.addAll(shadowOf(pm).getIntentFiltersForActivity(
                        new ComponentName(packageName, activity.name)));
            }
        }
        return filters;
    }
}
