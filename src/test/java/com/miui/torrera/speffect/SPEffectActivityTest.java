/*
 * Exercises the spatial-effect picker with both Dolby and the spatializer supported. Choosing More
 * switches to the custom effect and shows the equaliser, whose presets and band drags reach Dolby.
 * The 3D surround choice follows the spatial audio effect in both directions, including when
 * spatial audio changes while the screen is stopped. The chosen effect is read back from the
 * "super_effect_type" global setting and from the fragment's two-state preferences.
 */
package com.miui.torrera.speffect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;

import androidx.preference.TwoStatePreference;
import androidx.fragment.app.FragmentActivity;

import com.miui.torrera.Equalisers;
import com.miui.torrera.R;
import com.miui.torrera.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.audio.TorreRaPreferences;
import effect.EffectManager;

@RunWith(RobolectricTestRunner.class)
public class SPEffectActivityTest {
    private final TorreRaPreferences prefs = TorreRaPreferences.getInstance(RuntimeEnvironment.getApplication());
    private final EffectManager effects = EffectManager.getInstance();

    /**
     * Each test starts with spatial audio off, speffect id 0 and preset 0, so the screen opens on
     * Default with the equaliser hidden.
     */
    @Before
    public void device() {
        Screens.properties("ro.vendor.audio.dolby.dax.support=true,ro.audio.spatializer_enabled=true");
        effects.setEnabled(EffectManager.SPATIAL_EFFECT, false);
        prefs.setSelectSpeffectId(0);
        prefs.setGeqPresetId(0);
    }

    private static Activity start() {
        return Screens.start(Screens.intent(SPEffectActivity.class.getName(), null));
    }

    private static String type(Activity screen) {
        return Settings.Global.getString(screen.getContentResolver(), "super_effect_type");
    }

    @Test
    public void customShowsTheEqWhosePresetsAndBandEditsReachDolby() {
        Activity screen = start();
        assertEquals(View.GONE, screen.findViewById(R.id.speffect_eq_layout).getVisibility());

        // Only the custom choice shows the equaliser layout.
        Equalisers.tap(screen, "More");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.speffect_eq_layout).getVisibility());
        assertEquals("Custom", type(screen));
        assertEquals(4, prefs.getSelectSpeffectId());

        // Rock is 4,3,1,-1,-2,-1,1,3,4,4: twenty levels (each band and the mean of neighbours) x16,
        // less their mean 25
        Equalisers.tap(screen, "Rock");
        // Rock is preset id 2.
        assertEquals(2, prefs.getGeqPresetId());
        assertTrue(Equalisers.find(screen, "Rock").isSelected());
        assertArrayEquals(new int[]{39, 31, 23, 7, -9, -25, -41, -49, -57, -49, -41, -25, -9, 7, 23, 31, 39, 39, 39, 39},
                Equalisers.dolbyGains());

        // y 10 of the 224 px chart is +5.46 dB, snapped to 5.5 on lift; the edit turns Rock into custom
        Equalisers.dragFirstBand(screen, 10);
        // Only the first band changed, from 4 to 5.5, and the preset id falls back to 0 for
        // custom.
        assertEquals(0, prefs.getGeqPresetId());
        assertArrayEquals(new float[]{5.5f, 3, 1, -1, -2, -1, 1, 3, 4, 4}, prefs.getCustomGeq(), 0f);
        // Level one gains 1.5 x16 = 24 and level two gains 0.75 x16 = 12. That raises the mean
        // from 25 to 27, so the levels move by +22, +10 and then -2 for all the rest.
        assertArrayEquals(new int[]{61, 41, 21, 5, -11, -27, -43, -51, -59, -51, -43, -27, -11, 5, 21, 29, 37, 37, 37, 37},
                Equalisers.dolbyGains());
    }

    @Test
    public void spatialAudioGoesWithThe3dSurroundChoice() {
        // Spatial audio is on before the screen starts, so it opens with 3D surround checked.
        effects.setEnabled(EffectManager.SPATIAL_EFFECT, true);
        Activity screen = start();
        assertTrue(checked(screen, "speffect_surround_3d"));
        assertEquals("Surround_3d", type(screen));

        Equalisers.tap(screen, "Bass boost");
        // Picking any other choice turns spatial audio off.
        assertEquals(false, effects.isEnabled(EffectManager.SPATIAL_EFFECT));
        assertEquals("Bass_Boost", type(screen));

        // a stored 3D surround without spatial audio falls back to Default
        prefs.setSelectSpeffectId(2);
        screen = start();
        assertTrue(checked(screen, "speffect_default"));
        // The fallback also rewrites the stored id to 0.
        assertEquals(0, prefs.getSelectSpeffectId());
    }

    @Test
    public void spatialAudioTurnedOnWhileAwayLeavesOnly3dSurroundCheckedOnReturn() {
        // Built through a controller, so the same activity instance can be paused, stopped and
        // restarted instead of a new one being opened.
        ActivityController<SPEffectActivity> controller =
                Robolectric.buildActivity(SPEffectActivity.class, Screens.intent(SPEffectActivity.class.getName(), null)).setup();
        Equalisers.tap(controller.get(), "Bass boost");
        controller.pause().stop();
        // Spatial audio comes on while the screen is stopped. On resume, 3D surround must be
        // checked and the earlier Bass boost choice unchecked.
        effects.setEnabled(EffectManager.SPATIAL_EFFECT, true);
        controller.restart().resume();
        assertTrue(checked(controller.get(), "speffect_surround_3d"));
        assertFalse(checked(controller.get(), "speffect_bass_boost"));
    }

    private static boolean checked(Activity screen, String key) {
        // The choices are preferences in the fragment tagged "SPEffectSelectFragmentTag", looked
        // up by key through the activity's support fragment manager.
        SPEffectActivity.SPEffectSelectFragment fragment = (SPEffectActivity.SPEffectSelectFragment)
                ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("SPEffectSelectFragmentTag");
        return ((TwoStatePreference) fragment.findPreference(key)).isChecked();
    }
}
