/*
 * Reports whether a service with the given class name appears among the running services
 * ActivityManager returns. Matching uses the class name only, so a service with that name from any
 * package counts.
 */
package util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Iterator;

public abstract class ServiceChecker {
    public static boolean isServiceRunning(Context context, String className) {
        Iterator it = ((ActivityManager) context.getApplicationContext().getSystemService("activity")).getRunningServices(Integer.MAX_VALUE).iterator();
        while (it.hasNext()) {
            if (className.equals(((ActivityManager.RunningServiceInfo) it.next()).service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
