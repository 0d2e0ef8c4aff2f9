/*
 * Robolectric tests for the screen where a music track is picked for the Sound ID test. Picking a
 * track and tapping "Start test" opens SoundIdEffectTestActivity with the track's index as
 * MusicType and the device name. The picker then finishes. When no DeviceName is passed, the name
 * comes from the first headset-plug broadcast the screen receives.
 */
package com.miui.torrera.soundid;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.torrera.R;
import com.miui.torrera.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectMusicForSoundIdActivityTest {
    @Test
    public void pickingATrackStartsTheTestWithIt() {
        SoundIds.wiredHeadset();
        Activity picker = Screens.start(Screens.intent(SelectMusicForSoundIdActivity.class.getName(),
                "DeviceName=" + SoundIds.WIRED + ",EffectListIsNull=true"));
        RecyclerView tracks = picker.findViewById(R.id.music_select_items);
        // The picker always offers three tracks.
        assertEquals(3, tracks.getAdapter().getItemCount());

        // The track at index 1 is picked, so the test screen must get MusicType 1.
        tracks.getChildAt(1).findViewById(R.id.music_select_image).performClick();
        SoundIds.idle(300);
        SoundIds.tap(picker, "Start test");
        Intent test = SoundIds.next();
        assertEquals(SoundIdEffectTestActivity.class.getName(), test.getComponent().getClassName());
        assertEquals(1, test.getIntExtra("MusicType", -1));
        assertEquals(SoundIds.WIRED, test.getStringExtra("DeviceName"));
        assertEquals(true, picker.isFinishing());
    }

    @Test
    public void startedWithoutADeviceNameItTakesTheHeadsetsNameFromTheFirstPlugBroadcast() {
        SoundIds.wiredHeadset();
        Activity picker = Screens.start(Screens.intent(SelectMusicForSoundIdActivity.class.getName(), "EffectListIsNull=true"));
        // A plug broadcast with state 1 is what gives the screen the headset name it was not
        // started with.
        picker.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        SoundIds.idle(400);

        RecyclerView tracks = picker.findViewById(R.id.music_select_items);
        tracks.getChildAt(0).findViewById(R.id.music_select_image).performClick();
        SoundIds.idle(300);
        SoundIds.tap(picker, "Start test");
        // The name learned from the broadcast is passed on exactly as a passed-in name would be.
        assertEquals(SoundIds.WIRED, SoundIds.next().getStringExtra("DeviceName"));
    }
}
