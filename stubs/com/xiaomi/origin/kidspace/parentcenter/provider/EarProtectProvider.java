// Stand-in for the kid-space app's ear-protection provider (authority
// com.xiaomi.origin.kidspace.parentcenter.provider.EarProtectProvider), served by another app on a
// device. It keeps the rows inserted under each path (hearing/addHeadsetRecord with begin, end and
// high; hearing/addVolume with deviceType and volumeDb) and reports them back through query. A run
// registers it under its authority.
package com.xiaomi.origin.kidspace.parentcenter.provider;

import android.net.Uri;

import com.mi.health.provider.HealthProvider;

/** Keeps and reports rows as the health app's stand-in does. */
public class EarProtectProvider extends HealthProvider {
    public static final String AUTHORITY =
            "com.xiaomi.origin.kidspace.parentcenter.provider.EarProtectProvider";

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd." + AUTHORITY + uri.getPath();
    }
}
