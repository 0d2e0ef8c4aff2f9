package headset;

import android.content.Context;
import android.os.SystemProperties;

/**
 * What the headset's keys do ("volume" or "music") and whether the volume keys are swapped. Kept
 * in system properties, where the audio service reads them.
 */
public abstract class HeadsetKeyMode {
    private static final String MODE_PROPERTY = "persist.sys.headset.key_mode";
    private static final String SWAPPED_PROPERTY = "persist.sys.headset.key_swapped";

    public static String getMode() {
        return SystemProperties.get(MODE_PROPERTY, "volume");
    }

    public static void setMode(String mode, Context context) {
        SystemProperties.set(MODE_PROPERTY, mode);
    }

    public static boolean isKeySwapped() {
        return SystemProperties.getBoolean(SWAPPED_PROPERTY, false);
    }

    public static void setKeySwapped(boolean swapped, Context context) {
        SystemProperties.set(SWAPPED_PROPERTY, String.valueOf(swapped));
    }
}
