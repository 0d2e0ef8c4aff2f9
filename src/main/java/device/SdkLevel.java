package device;

import android.os.Build;

/**
 * Coarse level of the platform the UI runs on, used to pick the newer preference style:
 * 0 below Android 11, 1 for Android 11-12L, 2 from Android 13.
 */
public abstract class SdkLevel {

    public static int getLevel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return 2;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 1 : 0;
    }
}
