/*
 * Reports whether a service is running by scanning every running service the ActivityManager
 * returns and stopping at the first match.
 */
package com.miui.torrera.transaudioient.util;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtil {
    private ServiceUtil() {}
    public static boolean isRunningService(Context context, String packageName) {
        ActivityManager manager = (ActivityManager)context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service:manager.getRunningServices(Integer.MAX_VALUE)) {
            // The argument is compared to each service's component class name, so callers must
            // pass a fully qualified service class name rather than a package.
            if (packageName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
