/*
 * Checks the headset-type grid. Items stay disabled until the improve-sound switch is on; turning
 * it on also writes a global setting and enables DiracUtils. Picking an item maps its id to a
 * preset through a system property and stores that preset as the DiracUtils headset type. A
 * refresh follows 300 ms after each pick, and the second test lets it come due after the screen is
 * destroyed.
 */
package com.miui.torrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.dolby.dax.DolbyAudioEffect;
import com.miui.player.effect.dirac.DiracUtils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class HeadsetTypeSelectionActivityTest {
    /**
     * Shared by the setup and the assertions; its calls pass null as the context.
     */
    private final DiracUtils dirac = new DiracUtils();

    @Before
    public void device() {
        Screens.properties("ro.vendor.audio.dirac.support=true,ro.vendor.audio.sfx.torrera=true");
        // id:preset pairs: Earbuds (0) is preset 3, Piston Youth (10) preset 7
        ShadowSystemProperties.override("ro.vendor.audio.dirac.headsets", "0:3,10:7");
        // Both effects start off and the preset is 3, so the screen opens with improve sound off.
        new DolbyAudioEffect(0, 0).setDsOn(false);
        dirac.setEnabled(null, false);
        // Preset 3 maps back to id 0, Earbuds, which is why Earbuds starts selected.
        dirac.setHeadsetType(null, 3);
        Screens.headset("wired");
    }

    private static View item(Activity screen, String name) {
        // The label's parent is the grid cell, which holds the selected and enabled state.
        return (View) Equalisers.find(screen, name).getParent();
    }

    @Test
    public void improveSoundThenAHeadsetTypeReachDirac() {
        Activity screen = Screens.start(Screens.intent(HeadsetTypeSelectionActivity.class.getName(), null));
        Equalisers.idle(screen);
        assertTrue(item(screen, "Earbuds").isSelected());
        assertFalse("the grid waits for improve sound", item(screen, "Piston Youth").isEnabled());

        Equalisers.tap(screen, "Improve sound");
        // The read defaults to 0, so a missing key fails this check instead of passing.
        assertEquals(1, Settings.Global.getInt(screen.getContentResolver(), "settings_system_is_headset_improve_sound", 0));
        assertTrue(dirac.isEnabled(null));
        assertTrue(item(screen, "Piston Youth").isEnabled());

        Equalisers.tap(screen, "Piston Youth");
        // Piston Youth is id 10, which the property maps to preset 7.
        assertEquals(7, dirac.getHeadsetType(null));
        assertTrue(item(screen, "Piston Youth").isSelected());
        assertFalse(item(screen, "Earbuds").isSelected());
        // the controls come back 300 ms after a pick
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Equalisers.idle(screen);

        Equalisers.tap(screen, "Improve sound");
        // The read defaults to 1 here, so only a stored 0 passes.
        assertEquals(0, Settings.Global.getInt(screen.getContentResolver(), "settings_system_is_headset_improve_sound", 1));
        assertFalse(dirac.isEnabled(null));
    }

    @Test
    public void closingTheScreenRightAfterAPickDoesNotCrash() {
        ActivityController<HeadsetTypeSelectionActivity> controller = Robolectric.buildActivity(HeadsetTypeSelectionActivity.class,
                Screens.intent(HeadsetTypeSelectionActivity.class.getName(), null)).setup().visible();
        Activity screen = controller.get();
        Equalisers.idle(screen);
        Equalisers.tap(screen, "Improve sound");
        Equalisers.tap(screen, "Piston Youth");
        // closed before the 300 ms refresh after the pick comes due
        controller.pause().stop().destroy();
        // Advancing the clock lets that refresh come due; the test passes as long as nothing
        // throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The pick reached DiracUtils before the screen closed.
        assertEquals(7, dirac.getHeadsetType(null));
    }
}
