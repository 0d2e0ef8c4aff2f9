/*
 * Robolectric tests for the Sound ID hub with a wired headset attached. With a saved effect for
 * that headset, the hub shows the headset name, "Personal Sound ID" and the effect's name. Its
 * entry then opens the effect list for that device, and the custom-sound entry resolves to
 * CustomizedSoundActivity. With nothing saved, the hub shows "Not set" and its entry opens the
 * track picker instead.
 */
package com.miui.torrera.soundid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.miui.torrera.CustomizedSoundActivity;
import com.miui.torrera.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeadsetSoundIdActivityTest {
    @Before
    public void headset() {
        SoundIds.wiredHeadset();
    }

    @Test
    public void theHubShowsTheHeadsetAndItsEffectAndOpensTheEffectList() {
        // Saves the effect for the wired headset, so the hub can show "Bright" under Personal
        // Sound ID.
        SoundIds.save("My sound 1", "1,2,3,4,5,6", "Bright", SoundIds.WIRED);
        Activity hub = Screens.start(Screens.intent("com.miui.torrera.SOUND_ID", null));
        String shown = Screens.describe(hub);
        // The hub's rows are described as lines indented by two spaces.
        assertTrue(shown, shown.contains("  " + SoundIds.WIRED + "\n  Personal Sound ID\n  Bright\n"));

        // The hub's preferences are static fields, so the test clicks them directly.
        HeadsetSoundIdActivity.soundIdPreference.performClick();
        Intent list = SoundIds.next();
        assertEquals(PersonalSoundIdListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(SoundIds.WIRED, list.getStringExtra("DeviceName"));

        HeadsetSoundIdActivity.customSoundPreference.performClick();
        assertEquals(CustomizedSoundActivity.class.getName(),
                hub.getPackageManager().resolveActivity(SoundIds.next(), 0).activityInfo.name);
    }

    @Test
    public void withNoSavedEffectTheEntryOpensTheTrackPicker() {
        Activity hub = Screens.start(Screens.intent("com.miui.torrera.SOUND_ID", null));
        assertTrue(Screens.describe(hub).contains("  Personal Sound ID\n  Not set\n"));

        HeadsetSoundIdActivity.soundIdPreference.performClick();
        Intent pick = SoundIds.next();
        assertEquals(SelectMusicForSoundIdActivity.class.getName(), pick.getComponent().getClassName());
        // The EffectListIsNull flag tells the picker there is no saved effect yet.
        assertEquals(true, pick.getBooleanExtra("EffectListIsNull", false));
    }
}
