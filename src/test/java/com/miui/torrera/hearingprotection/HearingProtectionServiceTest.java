/*
 * Drives the hearing-protection service with action intents. It checks what the service writes to
 * the health and kid-space providers and which notifications it posts. Both providers are
 * installed for each test, and healthSetup adds the health app's setup row holding its privacy
 * grant and the link its notifications open. The send helper starts the service with the first
 * intent and passes later ones to onStartCommand, settling after each, so one service instance
 * sees a test's whole sequence.
 */
package com.miui.torrera.hearingprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.mi.health.provider.HealthProvider;
import com.miui.torrera.Screens;
import com.xiaomi.origin.kidspace.parentcenter.provider.EarProtectProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class HearingProtectionServiceTest {
    private static final String HEALTH = "content://" + HealthProvider.AUTHORITY + "/hearing/";
    private static final String KIDS = "content://" + EarProtectProvider.AUTHORITY + "/hearing/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Start ids for the commands after the first: the first later command gets 2, the next 3.
     */
    private int startId = 1;
    private HearingProtectionService service;

    @Before
    public void installProviders() {
        Robolectric.setupContentProvider(HealthProvider.class, HealthProvider.AUTHORITY);
        Robolectric.setupContentProvider(EarProtectProvider.class, EarProtectProvider.AUTHORITY);
    }

    /** The health app's setup row: privacy grant and the screen its notifications open. */
    private void healthSetup(int grant) {
        ContentValues values = new ContentValues();
        values.put("grant", grant);
        values.put("uri", "intent:#Intent;action=com.mi.health.HEARING;end");
        app.getContentResolver().insert(Uri.parse(HEALTH + "querySetup"), values);
    }

    private void send(Intent intent) {
        intent.setPackage(app.getPackageName());
        // Each test gets a new instance with a null service, so a test begins with a fresh service
        // and no reminder state kept in memory.
        if (service == null) {
            service = Screens.service(intent);
        } else {
            service.onStartCommand(intent, 0, ++startId);
        }
        Screens.settle();
    }

    /**
     * Counts the rows a provider path returns; try-with-resources closes the cursor.
     */
    private int rows(String uri) {
        try (Cursor cursor = app.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** Posted notifications by id: "title | text". */
    private Map<Integer, String> posted() {
        // Map.equals ignores order, so comparing this with Map.of checks only ids and texts.
        Map<Integer, String> posted = new TreeMap<>();
        for (StatusBarNotification sbn : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            posted.put(sbn.getId(), n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return posted;
    }

    private static Intent noise(int decibel) {
        return new Intent("com.miui.torrera.hearingprotection.MonitorNoise").putExtra("noiseDecibel", decibel)
                .putExtra("noiseReduceSupport", true).putExtra("detectNoiseTime", 7L);
    }

    @Test
    public void notificationActionPostsTheReminderOfItsLevel() {
        healthSetup(1);
        // Levels 1, 3 and 4 are sent in turn. Only 1 and 3 leave a notification, with ids 991 and
        // 993, and level 4 leaves none.
        for (int level : new int[] {1, 3, 4}) {
            send(new Intent("com.miui.torrera.hearingprotection.notification").putExtra("notificationId", level));
        }
        assertEquals(Map.of(
                991, "Volume limit reached | You have listened at a high volume for a long time. The volume has been limited.",
                993, "Hearing protection | The headphone volume is loud. Turn it down to protect your hearing."), posted());
        // Each notification's first action carries the intent from the setup row, so it opens the
        // HEARING screen in the com.mi.health package.
        for (StatusBarNotification sbn : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Intent details = shadowOf(sbn.getNotification().actions[0].actionIntent).getSavedIntent();
            assertEquals("com.mi.health.HEARING com.mi.health", details.getAction() + " " + details.getPackage());
        }
        // After handling the notification commands, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void writeDataRecordsForHealthOnlyWithItsGrantAndAlwaysForKidSpace() {
        // Begin 5, end 9 and high pitch; the same intent is sent twice below.
        Intent listening = new Intent("com.miui.torrera.write.data").putExtra("beginMillis", 5L).putExtra("endMillis", 9L).putExtra("isHighPitch", true);
        send(listening);
        // With no setup row yet, nothing reaches health, while kid space gets the record anyway.
        assertEquals(0, rows(HEALTH + "addHeadsetRecord"));
        assertEquals(1, rows(KIDS + "addHeadsetRecord"));

        healthSetup(1);
        send(listening);
        try (Cursor cursor = app.getContentResolver().query(Uri.parse(HEALTH + "addHeadsetRecord"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(5, cursor.getLong(cursor.getColumnIndex("begin")));
            assertEquals(9, cursor.getLong(cursor.getColumnIndex("end")));
            // The boolean isHighPitch is stored as 1.
            assertEquals(1, cursor.getInt(cursor.getColumnIndex("high")));
        }
        // Kid space now holds both records, one from each send.
        assertEquals(2, rows(KIDS + "addHeadsetRecord"));
    }

    @Test
    public void loudNoiseRemindsOnceADayAndQuietNoiseOnlyRecords() {
        healthSetup(1);
        // At 79 dB nothing is posted. The 85 and 90 dB readings give a single reminder, id 995, so
        // a second reminder on the same day is not posted.
        send(noise(79));
        assertEquals(Map.of(), posted());
        send(noise(85));
        send(noise(90));
        assertEquals(Map.of(995, "Hearing protection | Your surroundings are noisy. Turn on noise cancellation instead of raising the volume."), posted());
        // All three readings are recorded, the quiet one included.
        assertEquals(3, rows(HEALTH + "addNoiseRecord"));
        // The reminder day is kept as today's ISO date in a Global setting.
        assertEquals(LocalDate.now().toString(), Settings.Global.getString(app.getContentResolver(), "key_persist_bt_notification_date"));
    }

    @Test
    public void theDayOfTheLastReminderOutlivesTheService() {
        // Today's date is written before any service exists. The new service finds it in settings
        // and posts no reminder for 85 dB.
        Settings.Global.putString(app.getContentResolver(), "key_persist_bt_notification_date", LocalDate.now().toString());
        send(noise(85));
        assertEquals(Map.of(), posted());
    }
}
