/*
 * Starts the main settings screen from its intent under chosen device properties, headset type and
 * current effect. It checks which of three fragment variants appears, what rows it shows, and what
 * choosing rows does to the effect objects, global settings, audio parameters and system
 * properties. Screens.describe returns a text dump with one bracketed key per row, and most
 * assertions search that text. The FADE properties select the simplified fragment; adding one more
 * effect property gives the styles screen.
 */
package com.miui.torrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.dolby.dax.DolbyAudioEffect;
import com.miui.player.effect.dirac.MiSoundUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

import app.audio.TorreRaPreferences;

import effect.EffectManager;
import miuix.preference.DropDownPreference;

/** The main screen from its intent, in its three variants, and the effect rules behind it. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetSettingsActivityTest {
    /** A device with Dirac (MiSound), Dolby, HiFi and 3D surround. */
    private static final String EFFECTS = "ro.vendor.audio.dirac.support=true,ro.vendor.audio.sfx.torrera=true,"
            + "ro.vendor.audio.dolby.dax.support=true,ro.vendor.audio.hifi.support=true,ro.vendor.audio.feature.spatial=2";
    /**
     * Appended to EFFECTS, these two properties select HeadsetSettingsFragment2, as the
     * simplified-screen test checks.
     */
    private static final String FADE = ",ro.vendor.audio.dolby.fade_switch=true,ro.audio.spatializer_enabled=true";

    /**
     * Kept in a field so a test can pause and resume the same screen after start returns.
     */
    private ActivityController<HeadsetSettingsActivity> controller;

    private PreferenceFragmentCompat start(String props, String headset, String effect) {
        Screens.properties(props);
        Screens.headset(headset);
        // The stand-ins keep device state across tests in one sandbox.
        Screens.effect(effect);
        // The spatial effect starts off, so the simplified-screen test can see its switch turn it
        // on.
        EffectManager.getInstance().setEnabled(EffectManager.SPATIAL_EFFECT, false);
        Intent intent = Screens.intent("miui.intent.action.HEADSET_SETTINGS", null);
        // Resolving the action shows that the manifest routes it to this activity, not only that
        // the class can be built.
        assertEquals(HeadsetSettingsActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // visible() attaches the window, so rows are laid out before describe reads them.
        controller = Robolectric.buildActivity(HeadsetSettingsActivity.class, intent).setup().visible();
        // The first fragment is the settings fragment whose variant the activity picked from the
        // properties.
        return (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().getFragments().get(0);
    }

    private static Preference row(PreferenceFragmentCompat fragment, String key) {
        return fragment.findPreference(key);
    }

    private static String global(String key) {
        return Settings.Global.getString(RuntimeEnvironment.getApplication().getContentResolver(), key);
    }

    @Test
    public void mainScreenWithoutHeadsetSwitchesMiSoundOnAndShowsItsRows() {
        PreferenceFragmentCompat fragment = start(EFFECTS, "none", "none");
        String shown = Screens.describe(fragment.getActivity());
        assertTrue(shown, shown.contains("[effect_selection] Sound effect | Mi Sound\n"));
        // Rows indented by two spaces in the dump sit under the group above them.
        assertTrue(shown, shown.contains("  [dolby_dax_switch] Dolby Atmos (off)\n"));
        assertTrue(shown, shown.contains("  [dax_gep_entrance] Graphic equalizer\n"));
        assertTrue(shown, shown.contains("[calibrate] Calibrate headset keys\n"));
        // No headset: "Off" is not offered, the code switches Dirac on, and the headset rows hide.
        DropDownPreference selector = fragment.findPreference("effect_selection");
        // The entry values are the same keys later written to effect_implementer, such as dolby
        // and torrera.
        assertFalse(Arrays.asList(selector.getEntryValues()).contains("none"));
        assertTrue(new MiSoundUtils().isEnabled(null));
        assertEquals("torrera", global("effect_implementer"));
        assertFalse(row(fragment, "hifi_enable").isVisible());
        assertFalse(row(fragment, "effect_3d_surround_switch").isVisible());
    }

    @Test
    public void effectSelectorWritesTheEffectsAndTheSetting() {
        // With a wired headset and no current effect, the selector shows Off and the optimisation
        // row is hidden.
        PreferenceFragmentCompat fragment = start(EFFECTS, "wired", "none");
        assertTrue(Screens.describe(fragment.getActivity()).contains("[effect_selection] Sound effect | Off\n"));
        assertFalse(row(fragment, "audio_effect_optimize").isVisible());

        Preference selector = row(fragment, "effect_selection");
        // Runs the listener the app installed, as a user's pick would, without opening the
        // drop-down.
        selector.callChangeListener("dolby");
        assertTrue(new DolbyAudioEffect(0, 0).getDsOn());
        assertFalse(new MiSoundUtils().isEnabled(null));
        assertEquals("dolby", global("effect_implementer"));
        assertEquals("Dolby Atmos settings", row(fragment, "audio_effect_optimize").getTitle().toString());

        // Choosing torrera switches DolbyAudioEffect off, so only one of the two effects is on at
        // a time.
        selector.callChangeListener("torrera");
        assertFalse(new DolbyAudioEffect(0, 0).getDsOn());
        assertTrue(new MiSoundUtils().isEnabled(null));
        assertEquals("torrera", ((DropDownPreference) selector).getValue());
        assertEquals("torrera", global("effect_implementer"));
        assertTrue(row(fragment, "hifi_enable").isVisible());
        assertTrue(row(fragment, "effect_3d_surround_switch").isVisible());

        // With no effect chosen, the optimisation row hides again.
        selector.callChangeListener("none");
        assertFalse(new MiSoundUtils().isEnabled(null));
        assertFalse(row(fragment, "audio_effect_optimize").isVisible());
    }

    @Test
    public void hifiAndSurroundSwitchesReachTheEffectAndReadBack() {
        PreferenceFragmentCompat fragment = start(EFFECTS, "wired", "torrera");
        TwoStatePreference hifi = (TwoStatePreference) row(fragment, "hifi_enable");
        TwoStatePreference surround = (TwoStatePreference) row(fragment, "effect_3d_surround_switch");
        assertFalse(hifi.isChecked());

        // The switch reaches AudioManager parameters; getParameters("hifi_mode") answers
        // "hifi_mode=true" once the value is set.
        hifi.callChangeListener(true);
        AudioManager audio = (AudioManager) fragment.getActivity().getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.getParameters("hifi_mode"), audio.getParameters("hifi_mode").contains("hifi_mode=true"));
        assertTrue(hifi.isChecked());

        surround.callChangeListener(true);
        // The surround switch is stored in a persistent system property; the pause and resume
        // below check that the switch reads it back.
        assertTrue(SystemProperties.getBoolean("persist.vendor.audio.3dsurround.enable", false));
        controller.pause().resume();
        assertTrue(surround.isChecked());
    }

    @Test
    public void hifiOffLowersALoudMusicVolumeToTheNonHifiCap() {
        PreferenceFragmentCompat fragment = start(EFFECTS, "wired", "torrera");
        TwoStatePreference hifi = (TwoStatePreference) row(fragment, "hifi_enable");
        AudioManager audio = (AudioManager) fragment.getActivity().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        hifi.callChangeListener(true);
        // Music is set to the maximum while HiFi is on, so turning HiFi off has to lower it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);

        hifi.callChangeListener(false);
        assertFalse(hifi.isChecked());
        // With a maximum of 15, floor(15 / 1.5) is 10, so the volume drops from 15 to 10.
        assertEquals((int) Math.floor(max / 1.5), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void simplifiedScreenSwitchesGoThroughTheEffectManager() {
        PreferenceFragmentCompat fragment = start(EFFECTS + FADE, "wired", "none");
        // The FADE properties make the activity use the second fragment class.
        assertEquals("headset.HeadsetSettingsFragment2", fragment.getClass().getName());
        String shown = Screens.describe(fragment.getActivity());
        assertTrue(shown, shown.contains("[effect_selection] Sound effect | Off\n"));
        assertTrue(shown, shown.contains("[headset_mode] Headset key mode\n"));

        row(fragment, "effect_selection").callChangeListener("dolby");
        // On this screen both changes are checked through EffectManager, not through the effect
        // classes.
        row(fragment, "spatial_audio_switch").callChangeListener(true);
        assertTrue(EffectManager.getInstance().isActive(EffectManager.DOLBY_EFFECT));
        assertTrue(EffectManager.getInstance().isEnabled(EffectManager.SPATIAL_EFFECT));
        // The effect manager's refresh broadcast redraws the rows 300 ms after the last change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After the delay, the dump shows the Dolby Atmos title and the spatial switch is checked.
        shown = Screens.describe(fragment.getActivity());
        assertTrue(shown, shown.contains("[effect_selection] Sound effect | Dolby Atmos\n"));
        assertTrue(shown, shown.contains("[spatial_audio_switch] Spatial audio"));
        assertTrue(((TwoStatePreference) row(fragment, "spatial_audio_switch")).isChecked());
    }

    @Test
    public void boseScreenShowsItsStylesUnderItsTitle() {
        // One more effect property on top of FADE gives the styles screen; its dump begins with
        // the activity class and the screen title.
        PreferenceFragmentCompat fragment = start(EFFECTS + FADE + ",ro.vendor.audio.bose.effect.enable=true", "wired", "none");
        String shown = Screens.describe(fragment.getActivity());
        assertTrue(shown, shown.startsWith("screen: com.miui.torrera.HeadsetSettingsActivity\ntitle: Bose sound\n"));
        assertTrue(shown, shown.contains("  [effect_default] Default (on)\n"));
        assertTrue(shown, shown.contains("  [effect_surround_3d] "));
        assertTrue(shown, shown.contains("  Classic\n  Balance\n"));
        // Opening the screen stores Default in super_effect_type, matching the Default row shown
        // as on.
        assertEquals("Default", global("super_effect_type"));

        // Picking Balance, listed after Classic, activates TORRERA_EFFECT and stores style id 1.
        Screens.click(fragment.getActivity(), "Balance");
        assertTrue(EffectManager.getInstance().isActive(EffectManager.TORRERA_EFFECT));
        assertEquals(1, TorreRaPreferences.getInstance(fragment.getContext()).getBoseEffectId());
    }
}
