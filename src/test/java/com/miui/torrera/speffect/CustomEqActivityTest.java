/*
 * Opens the Dolby graphic-equaliser screen with Dolby support on. It checks that the stored preset
 * is the selected tab, that a tab's ten bands reach Dolby as twenty levels, and that a band drag
 * or Reset rewrites the custom curve. Each test starts from speffect id 0 and a custom curve of
 * all ones.
 */
package com.miui.torrera.speffect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.miui.torrera.Equalisers;
import com.miui.torrera.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.audio.TorreRaPreferences;

@RunWith(RobolectricTestRunner.class)
public class CustomEqActivityTest {
    private final TorreRaPreferences prefs = TorreRaPreferences.getInstance(RuntimeEnvironment.getApplication());

    @Before
    public void device() {
        Screens.properties("ro.vendor.audio.dolby.dax.support=true");
        prefs.setSelectSpeffectId(0);
        prefs.setCustomGeq(new float[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
    }

    /**
     * The preset id is stored before the screen starts, so it is already in place when the screen
     * reads it.
     */
    private Activity start(int storedPreset) {
        prefs.setSelectGeqId(storedPreset);
        return Screens.start(Screens.intent("miui.intent.action.DOLBY_GEQ_SETTING", null));
    }

    @Test
    public void startsOnTheStoredPresetAndATabAppliesItsBands() {
        Activity screen = start(3);
        assertTrue(Equalisers.find(screen, "Jazz").isSelected());
        // Jazz 3,2,1,2,-1,-1,0,1,2,3: twenty levels x16, less their mean 19
        assertArrayEquals(new int[]{29, 21, 13, 5, -3, 5, 13, -11, -35, -35, -35, -27, -19, -11, -3, 5, 13, 21, 29, 29},
                Equalisers.dolbyGains());

        Equalisers.tap(screen, "Pop");
        // Pop is preset id 1, and choosing a tab stores that id.
        assertEquals(1, prefs.getSelectGeqId());
        assertTrue(Equalisers.find(screen, "Pop").isSelected());
        // Pop -1,1,3,4,3,1,0,-1,-1,-1, less the mean 12
        assertArrayEquals(new int[]{-28, -12, 4, 20, 36, 44, 52, 44, 36, 20, 4, -4, -12, -20, -28, -28, -28, -28, -28, -28},
                Equalisers.dolbyGains());
    }

    @Test
    public void anEditSwitchesToCustomAndResetFlattensIt() {
        Activity screen = start(3);
        // Dragging band one to y 0 raises it from Jazz's 3 to 6. The other nine bands keep Jazz's
        // values, and the result becomes the custom curve under id 0.
        Equalisers.dragFirstBand(screen, 0);
        assertTrue(Equalisers.find(screen, "Custom").isSelected());
        assertEquals(0, prefs.getSelectGeqId());
        assertArrayEquals(new float[]{6, 2, 1, 2, -1, -1, 0, 1, 2, 3}, prefs.getCustomGeq(), 0f);

        Equalisers.tap(screen, "Reset");
        // Reset zeroes all ten bands, and ten zero bands reach Dolby as twenty zero levels.
        assertArrayEquals(new float[10], prefs.getCustomGeq(), 0f);
        assertArrayEquals(new int[20], Equalisers.dolbyGains());
    }
}
