/*
 * Drives the hearing test screen under Robolectric with a wired headset and music volume 5. Each
 * test starts the activity and advances the main looper's clock. It then checks the music stream
 * volume, the tone player held in the activity's mediaPlayer field, the dialog shown on leaving,
 * or the intent started at the end. The volume set in device() is the one the first test expects
 * back after the screen is destroyed.
 */
package com.miui.torrera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import audio.model.CustomizedSoundModel;
import miuix.appcompat.app.AlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PersonalizeSoundActivityTest {
    /**
     * Read back after the screen acts, to see which index it set on the music stream.
     */
    private final AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void device() {
        // Every clip the player opens reports a length of 1000 ms and no preparation delay, so
        // tones can play without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Screens.headset("wired");
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    }

    private static Activity start() {
        return Screens.start(Screens.intent(PersonalizeSoundActivity.class.getName(), null));
    }

    /**
     * Reads the activity's private mediaPlayer field by reflection; it stays null until the
     * activity has created its player.
     */
    private static MediaPlayer player(Activity test) {
        return ReflectionHelpers.getField(test, "mediaPlayer");
    }

    @Test
    public void theTestVolumeIsSetAfterASecondAndTheUsersComesBackOnQuit() {
        ActivityController<PersonalizeSoundActivity> controller =
                Robolectric.buildActivity(PersonalizeSoundActivity.class, Screens.intent(PersonalizeSoundActivity.class.getName(), null)).setup();
        Activity test = controller.get();
        // One second of clock is enough for the screen to set its test volume; the expected index
        // 11 is checked right after.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // of Robolectric's music volume curve, index 11 (-26.7 dB) is the nearest to -27 dB
        assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Going back mid-test asks for confirmation instead of closing at once; the negative
        // button of that dialog is the one that quits.
        test.onBackPressed();
        Equalisers.idle(test);
        assertTrue(Screens.describe(test), Screens.describe(test).contains("Give up the test?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Equalisers.idle(test);
        assertTrue(test.isFinishing());
        // The volume is back at 5, the level device() set, only after the activity has gone
        // through pause, stop and destroy.
        controller.pause().stop().destroy();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void anUnheardToneRisesTwoStepsAndTheLastHeardLevelIsKeptForEachOfTheTwelveTones() {
        Activity test = start();
        // After three seconds the first tone is playing at its starting level.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MediaPlayer player = player(test);
        ShadowMediaPlayer tone = shadowOf(player);
        // -42 dB on one ear only
        assertEquals(0.0079f, tone.getLeftVolume() + tone.getRightVolume(), 1e-6f);
        // A product of zero means at least one channel is silent, and with the non-zero sum above,
        // exactly one channel plays.
        assertEquals(0f, tone.getLeftVolume() * tone.getRightVolume(), 0f);
        // Each pass answers one tone three times: unheard at -42 dB, heard one step up at -36 dB,
        // then unheard again. Twelve passes give six values per ear.
        for (int band = 0; band < 12; band++) {
            Equalisers.tap(test, "Didn't hear it");
            if (band == 0) {
                // +6 dB: -36 dB
                assertEquals(0.0158f, tone.getLeftVolume() + tone.getRightVolume(), 1e-6f);
            }
            Equalisers.tap(test, "Heard it");
            Equalisers.tap(test, "Didn't hear it");
        }
        // Answering the last tone starts the next screen with the result model as an extra. Every
        // value is -36 because the final unheard answer does not replace the level last heard.
        Intent listen = shadowOf(test).getNextStartedActivity();
        CustomizedSoundModel model = listen.getParcelableExtra("CUSTOMIZED_MODEL", CustomizedSoundModel.class);
        assertEquals("-36.0,-36.0,-36.0,-36.0,-36.0,-36.0", model.getLeftEaresData());
        assertEquals("-36.0,-36.0,-36.0,-36.0,-36.0,-36.0", model.getRightEaresData());
        // Only the left ear's levels are compared; each of its six bands ends at level 2.
        assertArrayEquals(new int[]{2, 2, 2, 2, 2, 2}, model.getLeftEaresLevels());
    }

    @Test
    public void leavingBeforeTheHeadsetCheckAndComingBackStillStartsTheTest() {
        ActivityController<PersonalizeSoundActivity> controller =
                Robolectric.buildActivity(PersonalizeSoundActivity.class, Screens.intent(PersonalizeSoundActivity.class.getName(), null)).setup();
        Activity test = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Stopping the screen one second in and bringing it back must still end with the test
        // running: the answer button is enabled, and the tone player exists and plays.
        controller.pause().stop();
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Equalisers.find(test, "Heard it").isEnabled());
        assertNotNull(player(test));
        assertTrue(player(test).isPlaying());
    }
}
