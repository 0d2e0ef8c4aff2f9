/*
 * Tests the kid-mode hearing receiver end to end under Robolectric. Before each test, it registers
 * the kid-space content provider, turns kid mode on through the global setting and starts
 * ChildHearingProtectionService. Each test then sends broadcasts and reads back what the provider
 * stored. levels() turns each provider row into a "deviceType level" string, so records compare as
 * plain text. Screens sets the headset kind, starts the service and settles pending work after
 * each broadcast.
 */
package app.childmode;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;

import com.miui.torrera.Screens;
import com.miui.torrera.hearingprotection.ChildHearingProtectionService;
import com.xiaomi.origin.kidspace.parentcenter.provider.EarProtectProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The receiver as ChildHearingProtectionService registers it in kid mode. */
@RunWith(RobolectricTestRunner.class)
public class ChildModeReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The music stream's largest index, so the tests can set the volume to full.
     */
    private final int max = app.getSystemService(AudioManager.class).getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    /** The kid-space app's listening records: "deviceType level". */
    public static List<String> levels() {
        List<String> levels = new ArrayList<>();
        Uri uri = Uri.parse("content://" + EarProtectProvider.AUTHORITY + "/hearing/addVolume");
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is,
                // so strings such as "98.11" match.
                levels.add(cursor.getInt(cursor.getColumnIndex("deviceType")) + " "
                        + String.format(Locale.ROOT, "%.2f", cursor.getFloat(cursor.getColumnIndex("volumeDb"))));
            }
        }
        return levels;
    }

    @Before
    public void startKidMode() {
        Robolectric.setupContentProvider(EarProtectProvider.class, EarProtectProvider.AUTHORITY);
        Settings.Global.putInt(app.getContentResolver(), "kid_mode_status", 1);
        Screens.service(new Intent(app, ChildHearingProtectionService.class).putExtra("Start_ChildHearingProtectionService", 1));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Every broadcast is followed by Screens.settle before any test reads the provider.
        Screens.settle();
    }

    private void volume(String headset, int index) {
        Screens.headset(headset);
        // No stream type extra is put here, unlike the ring test, so this intent carries only the
        // index.
        send(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", index));
    }

    @Test
    public void aVolumeChangeRecordsTheLevelOfEachHeadsetKind() {
        volume("wired", max);
        volume("usb", max);
        volume("bt", max);
        volume("none", max);
        // Four changes at full volume give three records, and the test expects them in this order.
        assertEquals(List.of("3 98.11", "22 96.18", "8 97.87"), levels());
    }

    @Test
    public void aRingVolumeChangeRecordsNothing() {
        Screens.headset("wired");
        // Same action as volume() sends, but the stream type extra names the ring stream.
        send(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_RING)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 3));
        assertEquals(List.of(), levels());
    }

    @Test
    public void pluggingInRecordsAndUnpluggingDoesNot() {
        Screens.headset("wired");
        // The unplug is sent first, so the empty check shows that an unplug alone records nothing;
        // the plug then adds one row.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals(List.of(), levels());
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals(1, levels().size());
    }

    @Test
    public void nothingIsRecordedOnceKidModeIsOff() {
        // Kid mode is turned off after startKidMode already started the service, so this test
        // checks a change made while it runs.
        Settings.Global.putInt(app.getContentResolver(), "kid_mode_status", 0);
        volume("wired", max);
        assertEquals(List.of(), levels());
    }
}
