/*
 * Runs the voiceprint recording screen end to end. Holding the record button records for the given
 * seconds, the "vpnr" parameter reports enrolment progress, and Finish stores a new model and
 * selects it. A short recording, a malformed progress reply, a plugged headset and an ongoing call
 * are each refused with a toast. After each recording, the test checks that the recorder thread
 * has ended.
 */
package com.miui.torrera.voiceprintrecording;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.miui.torrera.R;
import com.miui.torrera.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import app.audio.TorreRaPreferences;
import audio.model.VoicePrintModel;
import torrera.db.CustomizedSoundDbMaster;

@RunWith(RobolectricTestRunner.class)
public class RecordingVoiceActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    @Before
    public void setUp() {
        // Reuses the manage-screen test's preference reset, so both screens start from the same
        // state.
        VoiceprintManageActivityTest.freshPreferences();
        // 16-bit capture: Robolectric's microphone has no 24-bit format (the default config).
        ShadowSystemProperties.override("persist.vendor.audio.vpnr_record.config", "2,16000,16");
        // The HAL's enrolment state: "vpnr=<progress %>,<noisy>".
        audio.setParameters("vpnr=0,0");
    }

    private static Activity open() {
        return Screens.start(Screens.intent(RecordingVoiceActivity.class.getName(), ""));
    }

    /**
     * Presses the record button, lets the looper run for the given seconds while it records, then
     * releases it. One more second lets the screen react to the release.
     */
    private static void hold(Activity activity, int seconds) {
        View button = activity.findViewById(R.id.recoder_total);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<VoicePrintModel> models() {
        return CustomizedSoundDbMaster.getInstance().queryVoicePrints(app);
    }

    /**
     * Finds the recorder thread by class name among all live threads and gives it 2 s to exit. If
     * no such thread exists, the check passes.
     */
    private static void assertRecorderEnded() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("app.voice.SoundRecorder$RecordThread")) {
                thread.join(2000);
                assertFalse("the paused recorder thread still runs", thread.isAlive());
            }
        }
    }

    @Test
    public void aFinishedRecordingStoresAModelWithANewName() throws Exception {
        // With "Voice print 1" already saved, the new model must be named "Voice print 2" and come
        // second in the query.
        VoiceprintManageActivityTest.saved("Voice print 1", "old.bin");
        Activity activity = open();
        // Sixteen seconds passes the length check that the five-second hold fails.
        hold(activity, 16);
        assertThat(Screens.describe(activity), containsString("Creating voiceprint"));
        // Progress 100 with noise 0 completes the enrolment. The 3 s idle lets the screen pick
        // this up and offer Finish.
        audio.setParameters("vpnr=100,0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Screens.click(activity, "Finish");

        VoicePrintModel stored = models().get(1);
        assertEquals("Voice print 2", stored.getName());
        // The model file is "vpnr_" plus 14 digits plus ".bin". The same name goes out as
        // vpnr_filename, and with a leading "+" as vpnr_enroll_file.
        assertTrue(stored.getModelName(), stored.getModelName().matches("vpnr_\\d{14}\\.bin"));
        assertEquals(stored.getModelName(), shadowOf(audio).getParameter("vpnr_filename"));
        assertEquals("+" + stored.getModelName(), shadowOf(audio).getParameter("vpnr_enroll_file"));
        assertEquals(stored.getModelId(), TorreRaPreferences.getInstance(app).getSelectVoiceId());
        assertEquals(VoiceprintManageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertRecorderEnded();
    }

    @Test
    public void aShortRecordingIsRefusedAndItsFileWithdrawn() throws Exception {
        RecordingVoiceActivity activity = (RecordingVoiceActivity) open();
        hold(activity, 5);
        assertEquals("Recording too short. Record again.", ShadowToast.getTextOfLatestToast());
        assertRecorderEnded();
        String file = shadowOf(audio).getParameter("vpnr_enroll_file");
        activity.onDestroy();
        // Destroying the screen withdraws the file: vpnr_enroll_file changes from "+name" to
        // "-name", and no model is stored.
        assertEquals("-" + file.substring(1), shadowOf(audio).getParameter("vpnr_enroll_file"));
        assertEquals(List.of(), models());
    }

    @Test
    public void aProgressReplyWithoutItsPercentageEndsTheEnrolmentWithAnError() throws Exception {
        Activity activity = open();
        hold(activity, 16);
        audio.setParameters("vpnr=,"); // the reply "vpnr=," splits to just "vpnr": no progress token
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Could not create the voiceprint. Try again.", ShadowToast.getTextOfLatestToast());
        // The progress text is gone once the error is shown.
        assertFalse(Screens.describe(activity).contains("Creating voiceprint"));
        assertRecorderEnded();
    }

    @Test
    public void refusesWithAHeadsetOnOrInACall() {
        Screens.headset("wired");
        hold(open(), 16);
        assertEquals("Remove the headset before recording", ShadowToast.getTextOfLatestToast());
        Screens.headset("bt");
        hold(open(), 16);
        assertEquals("Remove the headset before recording", ShadowToast.getTextOfLatestToast());
        // With no headset, only the call mode is left to block recording, and it gives its own
        // message.
        Screens.headset("none");
        audio.setMode(AudioManager.MODE_IN_CALL);
        hold(open(), 16);
        assertEquals("Cannot record during a call", ShadowToast.getTextOfLatestToast());
        // None of the three refused attempts started an enrolment through vpnr_enroll.
        assertNull(shadowOf(audio).getParameter("vpnr_enroll"));
    }
}
