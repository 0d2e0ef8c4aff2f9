/*
 * Tests the listen screen, which receives a CustomizedSoundModel in its intent along with a flag
 * saying whether the sound is new. A new sound asks before it is discarded. A stored sound is
 * applied without adding a database row. A missing model closes the screen in onCreate. Headset
 * unplug and plug broadcasts disable and then re-enable the save button.
 */
package com.miui.torrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import audio.model.CustomizedSoundModel;
import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;
import torrera.db.CustomizedSoundDbMaster;

@RunWith(RobolectricTestRunner.class)
public class PersonalizeListenSoundActivityTest {
    /**
     * Rebuilt before each test; its getErrorCode value of 7 is checked in the result to show the
     * same model comes back.
     */
    private CustomizedSoundModel model;

    @Before
    public void device() {
        Screens.headset("wired");
        model = new CustomizedSoundModel();
        model.setErrorCode(7);
        model.setName("Kept");
        // Six comma-separated values per ear, the same layout the tone test saves.
        model.setLeftEaresData("-42,-39,-36,-33,-30,-27");
        model.setRightEaresData("-42,-42,-42,-42,-42,-42");
    }

    private Activity start(boolean isNew) {
        Intent intent = Screens.intent(PersonalizeListenSoundActivity.class.getName(), null)
                .putExtra("CUSTOMIZED_MODEL", model).putExtra("IS_NEW_SOUND", isNew);
        return Screens.start(intent);
    }

    @Test
    public void aNewSoundAsksBeforeItIsDiscarded() {
        Activity listen = start(true);
        listen.onBackPressed();
        Equalisers.idle(listen);
        assertTrue(Screens.describe(listen).contains("Discard this sound?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Equalisers.idle(listen);
        assertTrue(listen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(listen).getResultCode());
        assertTrue(CustomizedSoundDbMaster.getInstance().queryCustomizedSounds(listen).isEmpty());
    }

    @Test
    public void startedWithoutASoundItClosesAndIsDestroyedCleanly() {
        ActivityController<PersonalizeListenSoundActivity> controller = Robolectric.buildActivity(
                PersonalizeListenSoundActivity.class, Screens.intent(PersonalizeListenSoundActivity.class.getName(), null)).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy(); // finishing in onCreate goes straight to onDestroy, as Android does
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void aStoredSoundIsAppliedWithoutANewRowAndAnUnplugDisablesTheButtons() {
        Activity listen = start(false);
        // The action bar title is taken from the model's name.
        assertEquals("Kept", ((AppCompatActivity) listen).getAppCompatActionBar().getTitle().toString());

        // ACTION_AUDIO_BECOMING_NOISY is the platform broadcast for audio about to leave the
        // headset; the screen answers it with a toast and a disabled save button.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Equalisers.idle(listen);
        assertEquals("Please connect a headset", ShadowToast.getTextOfLatestToast());
        assertFalse(Equalisers.find(listen, "Save and apply").isEnabled());

        // A headset plug with state 1 re-enables the controls, so the tap below can save.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Equalisers.idle(listen);
        Equalisers.tap(listen, "Save and apply");
        assertEquals(Activity.RESULT_OK, shadowOf(listen).getResultCode());
        Intent result = shadowOf(listen).getResultIntent();
        assertEquals(7, result.getParcelableExtra("CUSTOMIZED_MODEL", CustomizedSoundModel.class).getErrorCode());
        // The result also carries APPLAY_TEST set to true.
        assertTrue(result.getBooleanExtra("APPLAY_TEST", false));
        // A stored sound is applied without inserting a row.
        assertTrue(CustomizedSoundDbMaster.getInstance().queryCustomizedSounds(listen).isEmpty());
    }
}
