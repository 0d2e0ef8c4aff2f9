/*
 * Robolectric test for the six-page Sound ID listening test. One answer is tapped on each page,
 * then the result is confirmed. The test checks that the answers are saved as "My sound 1" with
 * six gains, and that the detail screen opens for that effect.
 */
package com.miui.torrera.soundid;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.miui.torrera.R;
import com.miui.torrera.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class SoundIdEffectTestActivityTest {
    /** Taps the answer on the page shown (ViewPager2 tags its fragments "f" + position). */
    private static void answer(FragmentActivity test, int button) {
        // The index of the page ViewPager2 currently shows.
        int shown = ((ViewPager2) test.findViewById(R.id.viewpager)).getCurrentItem();
        // The fragment for that page is found by the "f" + position tag, and the chosen button
        // inside it is clicked.
        test.getSupportFragmentManager().findFragmentByTag("f" + shown).requireView().findViewById(button).performClick();
        // Gives the pager time to move on before the next answer.
        SoundIds.idle(100);
    }

    @Test
    public void sixAnswersStoreAnEffectWithTheirGainsAndOpenIt() {
        SoundIds.wiredHeadset();
        FragmentActivity test = Screens.start(Screens.intent(SoundIdEffectTestActivity.class.getName(),
                "MusicType=0,DeviceName=" + SoundIds.WIRED + ",EffectListIsNull=true"));
        // B keeps a page's step: pages 1-3 raise low, mid, high by 6 dB, pages 4-6 by 3 dB
        int[] answers = {R.id.btn_b, R.id.btn_a, R.id.btn_c, R.id.btn_b, R.id.btn_b, R.id.btn_d};
        for (int button : answers) {
            answer(test, button);
        }
        // Leaving the last page opens a confirm dialog, and -1 is DialogInterface.BUTTON_POSITIVE.
        test.findViewById(R.id.tv_next_page).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        SoundIds.idle(100);

        // The first saved effect gets the id "My sound 1", which also becomes its name in the
        // stored entry's third field.
        assertEquals("My sound 1,", SoundIds.pref("sound_id_list"));
        String saved = SoundIds.pref("sound_id_personal#My sound 1");
        // The six gains are stored as one-decimal text, each followed by a comma.
        assertEquals("9.0,3.0,0.0,9.0,3.0,0.0,", saved.split("###")[0]);
        assertEquals("My sound 1", saved.split("###")[2]);
        Intent detail = SoundIds.next();
        // After saving, the detail screen opens for the new effect's id.
        assertEquals(SoundEffectDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("My sound 1", detail.getStringExtra("SoundIdInfoOfId"));
    }
}
