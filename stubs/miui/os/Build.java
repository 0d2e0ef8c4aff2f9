// Stand-in for the vendor framework's miui.os.Build: the device facts the app reads.
// DEVICE and PRODUCT are android.os.Build's own fields (inherited), so a Robolectric test sets
// them with ShadowBuild; IS_TABLET comes from the ro.build.characteristics system property.
package miui.os;

import android.os.SystemProperties;

public class Build extends android.os.Build {
    public static final boolean IS_TABLET =
            SystemProperties.get("ro.build.characteristics", "").contains("tablet");
}
