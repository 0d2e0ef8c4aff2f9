/*
 * Robolectric test for the list of saved Sound ID effects for the wired headset. It checks that
 * the list shows "No effect" plus every saved effect, including one saved with no device. It then
 * picks "Bright" by clicking the row with that name, waits for the choice to be saved, and checks
 * that it became the headset's current effect and that its gains reached the DSP.
 */
package com.miui.torrera.soundid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.torrera.R;
import com.miui.torrera.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersonalSoundIdListActivityTest {
    @Test
    public void rowsShowTheEffectNamesAndSelectingOneAppliesIt() throws InterruptedException {
        SoundIds.wiredHeadset();
        SoundIds.save("My sound 1", "1,1,1,1,1,1", "Warm", SoundIds.WIRED);
        // Saved with no device, yet still listed for the wired headset.
        SoundIds.save("My sound 2", "2,-2,2,-2,2,-2", "Bright", null);
        Activity list = Screens.start(Screens.intent(PersonalSoundIdListActivity.class.getName(), "DeviceName=" + SoundIds.WIRED));
        String shown = Screens.describe(list);
        assertTrue(shown, shown.contains("  No effect\n") && shown.contains("  Warm\n") && shown.contains("  Bright\n"));

        RecyclerView rows = list.findViewById(R.id.recycler_view_sound_id_list);
        // Scans the visible rows by name, because the list order is not fixed by the test.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.v_sound_id_name);
            if (name != null && "Bright".contentEquals(name.getText())) {
                rows.getChildAt(i).findViewById(R.id.v_click_area).performClick();
            }
        }
        // the choice is saved on a worker thread after 150 ms
        for (int wait = 0; wait < 40 && SoundIds.dspGains()[0] != 2; wait++) {
            Thread.sleep(50);
        }
        assertEquals("My sound 2", SoundIds.pref("sound_id_current#" + SoundIds.WIRED));
        // The six saved gains fill the first six of nine DSP entries, and the last three are 0.
        assertArrayEquals(new float[]{2, -2, 2, -2, 2, -2, 0, 0, 0}, SoundIds.dspGains(), 0f);
    }
}
