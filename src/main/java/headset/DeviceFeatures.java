package headset;

import android.os.SystemProperties;

/**
 * Device build flags for the Dirac headset list.
 */
abstract class DeviceFeatures {

    /**
     * Whether this build offers the extra regional headset types (ids 20, 21, 28 and 29) in the
     * headset list.
     */
    static boolean hasExtraHeadsets() {
        return SystemProperties.getBoolean("ro.vendor.audio.dirac.extra_headsets", false);
    }
}
