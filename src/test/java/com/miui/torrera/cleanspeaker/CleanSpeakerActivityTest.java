/*
 * Runs the speaker-cleaning screen with no headset and the music volume at 4. startCleaning opens
 * the screen, clicks "Start cleaning" and advances two seconds. Each test then checks the
 * countdown text, the music volume, the status_speaker_clean audio parameter or the latest toast.
 * Cleaning raises the volume to the maximum and sets the parameter to "on". Finishing, a plugged
 * headset or a refusal all leave the volume at 4 with no countdown shown.
 */
package com.miui.torrera.cleanspeaker;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Looper;

import com.miui.torrera.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CleanSpeakerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    @Before
    public void setUp() {
        // Robolectric's player knows no clip until told its length: the 30 s tone.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Set below the maximum, so both the raise to full volume and the restore to 4 can be
        // seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        Screens.headset("none");
    }

    private CleanSpeakerActivity startCleaning() {
        // An empty extras string adds no extras to the intent.
        CleanSpeakerActivity activity = Screens.start(Screens.intent(CleanSpeakerActivity.class.getName(), ""));
        assertEquals("Clean speaker", activity.getTitle().toString());
        Screens.click(activity, "Start cleaning");
        // Two seconds into the 30 s tone, the screen shows 28 seconds left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    private int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void playsTheToneAtFullVolumeThenRestores() {
        CleanSpeakerActivity activity = startCleaning();
        assertThat(Screens.describe(activity), containsString("Cleaning\n  28 seconds left"));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume());
        assertEquals("on", shadowOf(audio).getParameter("status_speaker_clean"));

        // Thirty more seconds runs past the end of the 30 s clip, so the screen completes, shows
        // its toast and restores the volume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Speaker cleaning complete", ShadowToast.getTextOfLatestToast());
        assertThat(Screens.describe(activity), not(containsString("seconds left")));
        assertEquals(4, volume());
        assertEquals("off", shadowOf(audio).getParameter("status_speaker_clean"));
    }

    @Test
    public void aHeadsetPluggedInWhileCleaningStopsIt() {
        CleanSpeakerActivity activity = startCleaning();
        // Only the plug broadcast changes; the device list still has no headset, so the broadcast
        // alone stops the cleaning.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertThat(Screens.describe(activity), not(containsString("seconds left")));
        assertEquals(4, volume());
        assertEquals("off", shadowOf(audio).getParameter("status_speaker_clean"));
    }

    /**
     * Each call starts a new screen within the same test, then checks the latest toast, that no
     * countdown is shown and that the volume stayed at 4.
     */
    private void assertRefused(String toast) {
        CleanSpeakerActivity activity = startCleaning();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertThat(Screens.describe(activity), not(containsString("seconds left")));
        assertEquals(4, volume());
    }

    @Test
    public void refusesWithAHeadsetInACallOrWithTheMicrophoneInUse() {
        // Bluetooth and wired headsets are refused with the same toast; the headset setup is
        // switched between them within one test.
        Screens.headset("bt");
        assertRefused("Disconnect headphones and Bluetooth devices first");
        Screens.headset("wired");
        assertRefused("Disconnect headphones and Bluetooth devices first");

        Screens.headset("none");
        // Phone-call mode is refused with a different toast.
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertRefused("Speaker cleaning is not available right now");

        // The mode is set back to normal first, so only the active microphone recording can cause
        // the refusal that follows.
        audio.setMode(AudioManager.MODE_NORMAL);
        AudioRecordingConfiguration recording = shadowOf(audio).createActiveRecordingConfiguration(1, MediaRecorder.AudioSource.MIC, "com.example.recorder");
        // Robolectric leaves the capture path's source unset; a device reports the one in use.
        ReflectionHelpers.setField(recording, "mDeviceSource", MediaRecorder.AudioSource.MIC);
        // The false argument sets the recordings without notifying listeners, so the screen sees
        // them only when it asks.
        shadowOf(audio).setActiveRecordingConfigurations(List.of(recording), false);
        assertRefused("Speaker cleaning is not available right now");
    }
}
