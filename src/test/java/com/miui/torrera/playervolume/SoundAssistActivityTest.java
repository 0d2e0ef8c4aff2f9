/*
 * Robolectric tests for the sound-assist settings screen. They check how its switches are
 * described, which Settings.Global values or audio parameters each click writes, and which service
 * or activity a click starts. The second test makes the device report ringtone-filter and
 * wireless-transmission support before opening the screen, so those two entries appear.
 */
package com.miui.torrera.playervolume;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

import com.miui.torrera.Screens;
import com.miui.torrera.transaudioient.WirelessTransmissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundAssistActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    private static Activity open() {
        return Screens.start(Screens.intent(SoundAssistActivity.class.getName(), ""));
    }

    private int setting(String name) {
        // Falls back to -1 when the setting was never written, so a switch that saved nothing
        // fails the comparison with 1.
        return Settings.Global.getInt(app.getContentResolver(), name, -1);
    }

    @Test
    public void switchesAreStoredAndTurningSoundAssistOnIsReported() {
        Activity activity = open();
        String screen = Screens.describe(activity);
        assertThat(screen, containsString("title: Sound assistant\n"));
        // The screen is described as "[key] title (state)" lines, and both switches start off.
        assertThat(screen, containsString("[sound_assist_key] Play sound from several apps (off)\n[multi_music_coexistence] Ignore music focus requests (off)\n  "));
        Screens.click(activity, "Play sound from several apps");
        Screens.click(activity, "Ignore music focus requests");
        assertEquals(1, setting("sound_assist_key"));
        // The switch keyed multi_music_coexistence stores its value under a different name,
        // key_ignore_music_focus_req.
        assertEquals(1, setting("key_ignore_music_focus_req"));
        // Turning sound assist on also starts DotService with the feature-on type, and that report
        // is checked here.
        Intent report = shadowOf(app).getNextStartedService();
        assertEquals(DotService.class.getName(), report.getComponent().getClassName());
        assertEquals(DotService.TYPE_FEATURE_ON, report.getIntExtra(DotService.KEY_TYPE, -1));
    }

    @Test
    public void ringtoneFilterAndWirelessEntryShowWhereTheDeviceHasThem() {
        // The system property and the audio parameter are both set before the screen opens,
        // because the two entries are shown only when the device reports them.
        Screens.properties("ro.vendor.audio.ring.filter=true");
        audio.setParameters("sound_transmit_support=true");
        Activity activity = open();
        assertThat(Screens.describe(activity), containsString("[ringtone_output_device] Play ringtone through the speaker only (on)\n[wireless_transmission_key] Wireless transmission"));
        Screens.click(activity, "Play ringtone through the speaker only");
        // The first click writes mask "3" to set_spk_ring_filter_mask, and the second click writes
        // "0".
        assertEquals("3", shadowOf(audio).getParameter("set_spk_ring_filter_mask"));
        Screens.click(activity, "Play ringtone through the speaker only");
        assertEquals("0", shadowOf(audio).getParameter("set_spk_ring_filter_mask"));

        Screens.click(activity, "Wireless transmission");
        // The wireless entry opens WirelessTransmissionActivity instead of toggling a value.
        assertEquals(WirelessTransmissionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
