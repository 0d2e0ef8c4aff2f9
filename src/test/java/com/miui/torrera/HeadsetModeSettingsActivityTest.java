/*
 * Checks the key-mode screen: two TwoStatePreference rows act as a pair of choices. Clicking one
 * writes the mode through HeadsetKeyMode and unchecks the other, and a freshly started screen
 * reads the stored mode back. Without a headset the screen toasts and closes.
 */
package com.miui.torrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import headset.HeadsetKeyMode;

@RunWith(RobolectricTestRunner.class)
public class HeadsetModeSettingsActivityTest {
    private static final String ACTION = "miui.intent.action.HEADSET_MODE";

    private static TwoStatePreference item(Activity screen, String key) {
        // The preference fragment sits in the content container; findPreference gives null for an
        // unknown key, so a wrong key fails here with a NullPointerException.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((FragmentActivity) screen)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(key);
    }

    @Test
    public void choosingMusicOrVolumeStoresTheModeAndTheScreenReadsItBack() {
        // An empty mode property counts as unset, which the screen shows as volume.
        Screens.properties("persist.sys.headset.key_mode=");
        // A Bluetooth headset is enough for this screen to stay open.
        Screens.headset("bt");
        Activity screen = Screens.start(Screens.intent(ACTION, null));
        // an unset mode shows volume keys
        assertTrue(item(screen, "mode_volume").isChecked());

        item(screen, "mode_music").performClick();
        assertEquals("music", HeadsetKeyMode.getMode());
        assertTrue(item(screen, "mode_music").isChecked());
        assertFalse(item(screen, "mode_volume").isChecked());

        // A second screen must show music checked, so the choice comes from the stored mode and
        // not from the first screen's state.
        screen = Screens.start(Screens.intent(ACTION, null));
        assertTrue(item(screen, "mode_music").isChecked());
        item(screen, "mode_volume").performClick();
        assertEquals("volume", HeadsetKeyMode.getMode());
        assertFalse(item(screen, "mode_music").isChecked());
    }

    @Test
    public void withNoHeadsetTheScreenSaysSoAndCloses() {
        Screens.headset("none");
        Activity screen = Screens.start(Screens.intent(ACTION, null));
        assertTrue(screen.isFinishing());
        assertEquals("No headset connected", ShadowToast.getTextOfLatestToast());
    }
}
