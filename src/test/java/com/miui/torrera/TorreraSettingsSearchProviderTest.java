/*
 * Queries the app's settings-search content provider under two sets of system properties and
 * checks every row it returns. The row's action must resolve to an activity of this app, its
 * target class must be declared, and its breadcrumb must end where the row sits. The row titles,
 * in order, are then compared with the expected list.
 */
package com.miui.torrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TorreraSettingsSearchProviderTest {
    private static final Uri URI = Uri.parse("content://com.miui.torrera.TorreraSettingsSearchProvider");

    /** Queries the provider through its authority; checks every row opens a screen of this app and returns the titles. */
    private static List<String> rowsOpeningDeclaredScreens(String props) throws Exception {
        // The properties are set before the query, so they are already in place when the provider
        // builds its rows.
        Screens.properties(props);
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        List<String> titles = new ArrayList<>();
        try (Cursor rows = context.getContentResolver().query(URI, null, null, null, null)) {
            while (rows.moveToNext()) {
                String title = rows.getString(rows.getColumnIndexOrThrow("title"));
                String action = rows.getString(rows.getColumnIndexOrThrow("intentAction"));
                String pkg = rows.getString(rows.getColumnIndexOrThrow("intentTargetPackage"));
                String cls = rows.getString(rows.getColumnIndexOrThrow("intentTargetClass"));
                // The action is resolved only within the row's own package, and the activity found
                // must belong to this app.
                ResolveInfo byAction = pm.resolveActivity(new Intent(action).setPackage(pkg), 0);
                assertNotNull(title + ": no activity for " + action, byAction);
                assertEquals(context.getPackageName(), byAction.activityInfo.packageName);
                // getActivityInfo throws NameNotFoundException for a component that is not
                // declared, which also fails the test; the assertion covers a null answer.
                ActivityInfo target = pm.getActivityInfo(new android.content.ComponentName(pkg, cls), 0);
                assertNotNull(title + ": " + cls + " not declared", target);
                // The breadcrumb ends at the row, but the Bose equaliser sits under "More".
                String breadcrumb = rows.getString(rows.getColumnIndexOrThrow("summaryOn"));
                // For example, "Equalizer" must end in "/Equalizer"; only "Custom equalizer" must
                // end in "/More".
                assertTrue(breadcrumb, breadcrumb.endsWith("/" + (title.equals("Custom equalizer") ? "More" : title)));
                titles.add(title);
            }
        }
        return titles;
    }

    @Test
    public void rowsOpenScreensThisAppDeclares() throws Exception {
        // Dolby, Sound ID and spatial properties give these seven rows in this order. Nothing
        // clears them before the second query, which runs with them and the Bose properties
        // together.
        assertEquals("[Headset key mode, Calibrate headset keys, Dolby Atmos settings, Equalizer, Sound ID, "
                + "Sound effect, Virtual surround]", rowsOpeningDeclaredScreens("ro.vendor.audio.dolby.dax.support=true,"
                + "ro.vendor.audio.support.sound.id=true,ro.vendor.audio.feature.spatial=2").toString());
        // Under the Bose effect the rows sit under its title, and its styles join them.
        assertEquals("[Headset key mode, Calibrate headset keys, Custom equalizer, Bose sound, Virtual surround, Default, Clear voice]",
                rowsOpeningDeclaredScreens("ro.vendor.audio.bose.effect.enable=true,ro.vendor.audio.dolby.dax.support=true").toString());
    }
}
