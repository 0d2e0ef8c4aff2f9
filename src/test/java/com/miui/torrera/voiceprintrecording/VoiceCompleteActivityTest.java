/*
 * Tests the voiceprint detail screen opened from the manager's detail arrow, with two saved models
 * and the first one selected. Each test starts the captured intent and acts on the screen. It then
 * hands the screen's result back to the manager, so the manager's list can be checked as well.
 */
package com.miui.torrera.voiceprintrecording;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.EditText;

import com.miui.torrera.R;
import com.miui.torrera.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import app.audio.TorreRaPreferences;
import audio.model.VoicePrintModel;
import torrera.db.CustomizedSoundDbMaster;

@RunWith(RobolectricTestRunner.class)
public class VoiceCompleteActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private VoicePrintModel first;
    private VoicePrintModel second;
    private Activity manager;
    /**
     * The request intent the manager started for a result. It is used both to start the detail
     * screen and to route that screen's result back.
     */
    private Intent edit;

    /** Two saved models, the first selected, and its detail arrow tapped on the manager screen. */
    @Before
    public void openTheFirstModel() {
        VoiceprintManageActivityTest.freshPreferences();
        first = VoiceprintManageActivityTest.saved("Voice print 1", "a.bin");
        second = VoiceprintManageActivityTest.saved("Voice print 2", "b.bin");
        TorreRaPreferences.getInstance(app).setSelectVoiceId(first.getModelId());
        manager = VoiceprintManageActivityTest.open();
        manager.findViewById(R.id.detail_arrow).performClick();
        // Robolectric records the started-for-result intent instead of launching it, so each test
        // starts the screen itself.
        edit = shadowOf(manager).getNextStartedActivityForResult().intent;
    }

    private List<String> names() {
        return CustomizedSoundDbMaster.getInstance().queryVoicePrints(app).stream().map(VoicePrintModel::getName).toList();
    }

    /**
     * Requires RESULT_OK, delivers the result to the manager with the original request, and
     * returns the VOICE_MODEL extra it carried.
     */
    private VoicePrintModel returned(Activity screen) {
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        shadowOf(manager).receiveResult(edit, Activity.RESULT_OK, shadow.getResultIntent());
        return shadow.getResultIntent().getParcelableExtra("VOICE_MODEL");
    }

    @Test
    public void renameStoresTheNewName() throws InterruptedException {
        Activity screen = Screens.start(edit);
        ((EditText) screen.findViewById(R.id.edit_voice)).setText("Office");
        Screens.click(screen, "Save");
        assertTrue(screen.isFinishing());
        assertEquals("Office", returned(screen).getName());
        // Polls up to 100 times at 20 ms, about 2 s in total, until the new name appears in the
        // database.
        for (int i = 0; i < 100 && !names().contains("Office"); i++) {
            Thread.sleep(20); // the app writes the name on a worker thread
        }
        assertEquals(List.of("Office", "Voice print 2"), names());
        // The selected model's row on the manager shows its new name followed by "(on)".
        assertThat(Screens.describe(manager), containsString("] Office (on)"));
    }

    @Test
    public void deleteRemovesTheRowAndMovesTheSelection() {
        Activity screen = Screens.start(edit);
        Screens.click(screen, "Delete");
        // Delete is pressed twice, and the model is removed only after the second press.
        Screens.click(screen, "Delete");
        assertTrue(screen.isFinishing());
        assertEquals(List.of("Voice print 2"), names());
        // Deleting the selected model moves the selection to the remaining one.
        assertEquals(second.getModelId(), TorreRaPreferences.getInstance(app).getSelectVoiceId());
        // The deleted model's file is withdrawn with a "-" prefix.
        assertEquals("-a.bin", shadowOf(app.getSystemService(AudioManager.class)).getParameter("vpnr_enroll_file"));
        // The returned model is the newly selected one, not the deleted one.
        assertEquals(second.getModelId(), returned(screen).getModelId());
        String list = Screens.describe(manager);
        assertThat(list, not(containsString("Voice print 1")));
        assertThat(list, containsString("Voice print 2 (on)"));
    }
}
