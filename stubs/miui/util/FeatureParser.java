// Stand-in for the vendor framework's miui.util.FeatureParser: device feature strings, read here
// from system properties named "ro.vendor.feature.<name>" (null when unset), so a Robolectric
// test sets them with ShadowSystemProperties.override.
package miui.util;

import android.os.SystemProperties;

public class FeatureParser {
    public static String getString(String name) {
        String value = SystemProperties.get("ro.vendor.feature." + name, "");
        return value.isEmpty() ? null : value;
    }
}
