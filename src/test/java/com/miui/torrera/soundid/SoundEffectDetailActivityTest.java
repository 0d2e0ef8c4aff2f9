/*
 * Robolectric tests for the detail screen of one saved Sound ID effect, opened with its id, its
 * name and the wired headset's name. "Apply" makes the effect the headset's current one, turns
 * Sound ID on, sends the gains and opens the list screen. Renaming trims the new name and changes
 * only the name part of the stored entry. Deleting removes the effect from the list and its stored
 * entry. Without a device name, "Apply" only shows a toast.
 */
package com.miui.torrera.soundid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.miui.torrera.R;
import com.miui.torrera.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.sound2.SoundIdUtil;

@RunWith(RobolectricTestRunner.class)
public class SoundEffectDetailActivityTest {
    private Activity detail;

    @Before
    public void open() {
        SoundIds.wiredHeadset();
        // Saving a second effect first means the list still holds "Other," after the delete, so
        // the delete removes only its own id.
        SoundIds.save("Other", "0,0,0,0,0,0", "Other", null);
        SoundIds.save("My sound 1", "1.0,2.0,3.0,4.0,5.0,6.0", "Warm", null);
        detail = Screens.start(Screens.intent(SoundEffectDetailActivity.class.getName(),
                "SoundIdInfoOfId=My sound 1,SoundIdInfoOfName=Warm,DeviceName=" + SoundIds.WIRED));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void applyMakesTheEffectTheHeadsetsAndSendsItsGains() {
        SoundIds.tap(detail, "Apply");
        assertEquals("My sound 1", SoundIds.pref("sound_id_current#" + SoundIds.WIRED));
        assertEquals(1, SoundIdUtil.getDspController().getSoundIdEnable());
        // The six gains are followed by three zeros in the nine-entry DSP gains.
        assertArrayEquals(new float[]{1, 2, 3, 4, 5, 6, 0, 0, 0}, SoundIds.dspGains(), 0f);
        Intent list = SoundIds.next();
        assertEquals(PersonalSoundIdListActivity.class.getName(), list.getComponent().getClassName());
    }

    @Test
    public void renameKeepsTheGainsAndDeleteDropsTheEffect() {
        detail.findViewById(R.id.layout_edit_sound_id_name).performClick();
        ((EditText) dialog().findViewById(R.id.dialog_input_area)).setText(" Cosy ");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The entry is gains "###" another field "###" name. The rename replaces only the name and
        // keeps the gains text as saved, such as "1.0".
        assertEquals("1.0,2.0,3.0,4.0,5.0,6.0###1,2,3,4,5,6,7,8,###Cosy", SoundIds.pref("sound_id_personal#My sound 1"));
        assertEquals("Cosy", detail.getTitle().toString());

        detail.findViewById(R.id.tv_delete_music_effect).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the delete's follow-up work run before the stored values are read.
        SoundIds.idle(50);
        assertEquals("Other,", SoundIds.pref("sound_id_list"));
        // A deleted entry reads as an empty string.
        assertEquals("", SoundIds.pref("sound_id_personal#My sound 1"));
    }

    @Test
    public void applyWithoutAKnownHeadsetOnlySaysSo() {
        // No DeviceName extra is passed, so the screen knows no headset to apply the effect to.
        Activity noDevice = Screens.start(Screens.intent(SoundEffectDetailActivity.class.getName(),
                "SoundIdInfoOfId=My sound 1,SoundIdInfoOfName=Warm"));
        SoundIds.tap(noDevice, "Apply");
        assertEquals("no headset", ShadowToast.getTextOfLatestToast());
        // Nothing is stored under the key a null device name would produce, no screen is started,
        // and the screen stays open.
        assertEquals("", SoundIds.pref("sound_id_current#null"));
        assertNull(SoundIds.next());
        assertFalse(noDevice.isFinishing());
    }
}
