/*
 * Tests the voiceprint manager screen against the real database and preferences singletons. Models
 * are stored through the database helper, and the selected id is set in preferences before the
 * screen opens. The tests check the on/off marks, the file name handed to the audio service and
 * the stored selection. They also check the microphone permission gate in front of the recording
 * screen. The helpers are public and static so other tests can reuse them.
 */
package com.miui.torrera.voiceprintrecording;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.AudioManager;

import com.miui.torrera.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.audio.TorreRaPreferences;
import audio.model.VoicePrintModel;
import torrera.db.CustomizedSoundDbMaster;

@RunWith(RobolectricTestRunner.class)
public class VoiceprintManageActivityTest {
    /**
     * This is the application of the current test, used to look up the preferences and the audio
     * service after the screen has acted.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test has a new application; the app's preferences singleton keeps the first one. */
    public static void freshPreferences() {
        ReflectionHelpers.setStaticField(TorreRaPreferences.class, "instance", null);
    }

    /** A voice model stored as the recording screen stores one. */
    public static VoicePrintModel saved(String name, String file) {
        VoicePrintModel model = new VoicePrintModel();
        model.setName(name);
        model.setModelName(file);
        // The same model object is returned, so an id the insert gives it can be read back with
        // getModelId.
        CustomizedSoundDbMaster.getInstance().insertVoicePrint(RuntimeEnvironment.getApplication(), model);
        return model;
    }

    public static Activity open() {
        return Screens.start(Screens.intent(VoiceprintManageActivity.class.getName(), ""));
    }

    @Before
    public void setUp() {
        // This reset must run before anything calls getInstance, or the preferences would still be
        // bound to an earlier test's application.
        freshPreferences();
    }

    @Test
    public void selectingASavedModelSetsItOnTheHal() {
        VoicePrintModel first = saved("Voice print 1", "a.bin");
        VoicePrintModel second = saved("Voice print 2", "b.bin");
        // The first model is stored as selected before the screen opens, so the screen has to read
        // the choice at start.
        TorreRaPreferences.getInstance(app).setSelectVoiceId(first.getModelId());
        Activity activity = open();
        assertEquals("Voiceprint", activity.getTitle().toString());
        // In the described list the selected model is marked "(on)" and every other model "(off)".
        assertThat(Screens.describe(activity), containsString("Voice print 1 (on)\n  [2Voice print 2] Voice print 2 (off)\n"));

        Screens.click(activity, "Voice print 2");
        // Selecting a model hands its file name to the audio service under the "vpnr_filename"
        // key, which the shadow keeps for reading back.
        assertEquals("b.bin", shadowOf(app.getSystemService(AudioManager.class)).getParameter("vpnr_filename"));
        // The choice is also persisted, so reopening the screen would show the second model as on.
        assertEquals(second.getModelId(), TorreRaPreferences.getInstance(app).getSelectVoiceId());
        assertThat(Screens.describe(activity), containsString("Voice print 1 (off)\n  [2Voice print 2] Voice print 2 (on)\n"));
    }

    @Test
    public void recordingANewOneAsksForTheMicrophoneFirst() {
        Activity activity = open();
        Screens.click(activity, "Record a new voiceprint");
        // Without the permission, the first click only asks for RECORD_AUDIO and opens no screen.
        assertArrayEquals(new String[] {"android.permission.RECORD_AUDIO"}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Once the permission is granted, the same click starts the recording screen, and the
        // manager finishes itself.
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        Screens.click(activity, "Record a new voiceprint");
        assertEquals(RecordingVoiceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
