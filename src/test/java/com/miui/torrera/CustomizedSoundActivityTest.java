/*
 * Walks the customised-sound flow through four screens: the list, a tip screen, the tone test and
 * the listen screen. Each screen is started from the intent its predecessor queued, and results
 * are handed back in reverse order. The @Before switches MiSound compensation off and clears the
 * remembered selection, so each test starts with no sound applied. The checks cover the saved
 * database row, its per-ear values, the list text and what MiSound was given.
 */
package com.miui.torrera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.audiofx.MiSound;
import android.os.Looper;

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

import app.audio.TorreRaPreferences;
import audio.model.CustomizedSoundModel;
import torrera.db.CustomizedSoundDbMaster;

@RunWith(RobolectricTestRunner.class)
public class CustomizedSoundActivityTest {
    @Before
    public void device() {
        // The assertions read these values back through new MiSound instances, so the test relies
        // on the state being shared rather than held per object.
        MiSound effect = new MiSound(0, 0);
        effect.setEarsCompensationOn(0);
        effect.setEarsCompensationEQExample(0);
        // Clearing the stored id means the last assertion can only pass on an id written during
        // this test.
        TorreRaPreferences.getInstance(RuntimeEnvironment.getApplication()).clearSelectCustomizedSoundId();
        // the asset tones play through Robolectric's MediaPlayer
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The list screen checks for a headset when it starts; with "none" it toasts and closes
        // instead, as the second test shows.
        Screens.headset("wired");
    }

    private static Activity start() {
        return Screens.start(Screens.intent(CustomizedSoundActivity.class.getName(), null));
    }

    /** Starts what the screen started, as Android would. */
    private static Activity next(Activity from) {
        // Peeking leaves the intent queued, so back() can later take it with
        // getNextStartedActivity as the request the result answers.
        return Screens.start(shadowOf(from).peekNextStartedActivity());
    }

    /** Hands the finished screen's result back to the one that started it. */
    private static void back(Activity to, Activity finished) {
        assertTrue(finished.isFinishing());
        // Each screen started exactly one activity, so the queued intent taken here is the request
        // this result belongs to.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivity(),
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Equalisers.idle(to);
    }

    @Test
    public void addingASoundRunsTheHearingTestThenSavesAndAppliesIt() {
        Activity list = start();
        Equalisers.tap(list, "Customized sound");
        // Tapping the row switches compensation on before any sound exists.
        assertEquals(1, new MiSound(0, 0).getEarsCompensationOn());

        Equalisers.tap(list, "Add my sound");
        Activity tip = next(list);
        assertEquals(StartTestSoundTipActivity.class, tip.getClass());
        Equalisers.tap(tip, "Start test");
        Activity test = next(tip);
        assertEquals(PersonalizeSoundActivity.class, test.getClass());

        // the first tone starts 3 s after the headset check; each band answered
        // heard, not heard, heard settles one step below the start (-45 dB)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Twelve bands with three answers each is 36 taps; the saved row below holds six values
        // per ear.
        for (int band = 0; band < 12; band++) {
            Equalisers.tap(test, "Heard it");
            Equalisers.tap(test, "Didn't hear it");
            Equalisers.tap(test, "Heard it");
        }
        Activity listen = next(test);
        assertEquals(PersonalizeListenSoundActivity.class, listen.getClass());
        Equalisers.tap(listen, "Save and apply");

        // Results unwind in reverse start order: listen to test, test to tip, tip to list. Each
        // call first checks that the finished screen is finishing.
        back(test, listen);
        back(tip, test);
        back(list, tip);

        List<CustomizedSoundModel> saved = CustomizedSoundDbMaster.getInstance().queryCustomizedSounds(list);
        // Exactly one row, so the save happens once even though the result passes back through
        // three screens.
        assertEquals(1, saved.size());
        assertEquals("My sound 1", saved.get(0).getName());
        assertEquals("-45.0,-45.0,-45.0,-45.0,-45.0,-45.0", saved.get(0).getLeftEaresData());
        assertEquals("-45.0,-45.0,-45.0,-45.0,-45.0,-45.0", saved.get(0).getRightEaresData());
        assertTrue(Screens.describe(list), Screens.describe(list).contains("My sound 1"));
        // applied: own values (example 0) and remembered
        assertEquals(0, new MiSound(0, 0).getEarsCompensationEQExample());
        // The left-ear gains are read from a static MiSound field by reflection; the delta of 0
        // demands an exact match.
        assertArrayEquals(new float[]{-45, -45, -45, -45, -45, -45},
                ReflectionHelpers.getStaticField(MiSound.class, "earsCompensationEqLeft"), 0f);
        // The remembered selection is the saved row's getErrorCode value.
        assertEquals(saved.get(0).getErrorCode(),
                TorreRaPreferences.getInstance(list).getSelectCustomizedSoundId());
    }

    @Test
    public void withNoHeadsetTheScreenSaysSoAndCloses() {
        // Overrides the wired headset set in @Before; the screen toasts and finishes while it
        // starts.
        Screens.headset("none");
        Activity screen = start();
        assertTrue(screen.isFinishing());
        assertEquals("No headset connected", ShadowToast.getTextOfLatestToast());
    }
}
