/*
 * Opens the Dolby equaliser screen with Dolby support on and a chosen stored preset, then drives
 * it through the Equalisers helpers. Results are read from TorreRaPreferences and the Dolby gains.
 * Both tests show that a band edit moves the selection to Custom while keeping the preset's other
 * bands.
 */
package com.miui.torrera.dolby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.miui.torrera.Equalisers;
import com.miui.torrera.R;
import com.miui.torrera.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.audio.TorreRaPreferences;

@RunWith(RobolectricTestRunner.class)
public class DolbyEqActivityTest {
    private final TorreRaPreferences prefs = TorreRaPreferences.getInstance(RuntimeEnvironment.getApplication());

    /** Whether the preset tile so described shows its selected mark. */
    private static boolean marked(Activity screen, String preset) {
        // The selected mark belongs to the tile that holds the view found for the preset's name,
        // so the lookup goes up to that view's parent.
        View tile = (View) Equalisers.find(screen, preset).getParent();
        return tile.findViewById(R.id.geq_select_icon).getVisibility() == View.VISIBLE;
    }

    private Activity start(int storedPreset) {
        Screens.properties("ro.vendor.audio.dolby.dax.support=true");
        prefs.setSelectSpeffectId(0);
        prefs.setSelectGeqId(storedPreset);
        return Screens.start(Screens.intent(DolbyEqActivity.class.getName(), null));
    }

    @Test
    public void aPresetAppliesItsBandsAndAnEditSwitchesToCustom() {
        Activity screen = start(0);

        Equalisers.tap(screen, "Rock");
        assertEquals(2, prefs.getSelectGeqId());
        assertEquals(true, marked(screen, "Rock"));
        // Rock 4,3,1,-1,-2,-1,1,3,4,4: twenty levels x16, less their mean 25
        assertArrayEquals(new int[]{39, 31, 23, 7, -9, -25, -41, -49, -57, -49, -41, -25, -9, 7, 23, 31, 39, 39, 39, 39},
                Equalisers.dolbyGains());

        Equalisers.dragFirstBand(screen, 0);
        assertEquals(0, prefs.getSelectGeqId());
        assertEquals(true, marked(screen, "Custom"));
        assertEquals(false, marked(screen, "Rock"));
        // Only the first band differs from Rock, and the other nine keep Rock's values, so the
        // custom curve starts from the preset.
        assertArrayEquals(new float[]{6, 3, 1, -1, -2, -1, 1, 3, 4, 4}, prefs.getCustomGeq(), 0f);
    }

    @Test
    public void theStoredPresetReachesTheChartAndAnEditStartsFromIt() {
        Activity screen = start(2);

        Equalisers.dragFirstBand(screen, 0);
        assertEquals(0, prefs.getSelectGeqId());
        // This is the same curve as after a tap, so the stored id 2 was loaded into the chart
        // before any tap.
        assertArrayEquals(new float[]{6, 3, 1, -1, -2, -1, 1, 3, 4, 4}, prefs.getCustomGeq(), 0f);
    }
}
