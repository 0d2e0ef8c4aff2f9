/*
 * Shows two single-choice preferences for the headset key mode and keeps them in step with
 * HeadsetKeyMode. A tap writes the chosen mode through setMode, then refreshMode reads the mode
 * back and checks exactly one option.
 */
package headset;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.Preference;

import com.miui.torrera.R;

import miuix.preference.SingleChoicePreference;

import preference.dialog.BasePreferenceFragment;

public class HeadsetModeSettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    private SingleChoicePreference volumeMode;

    /**
     * Last mode shown; null at first, so the first refreshMode with a non-null mode updates the
     * checks.
     */
    private String currentMode = null;

    private SingleChoicePreference musicMode;

    private void refreshMode() {
        String currentMode = HeadsetKeyMode.getMode();
        // Skips work when the mode is unchanged; any value other than music checks the volume
        // option.
        if (TextUtils.equals(this.currentMode, currentMode)) {
            return;
        }
        this.currentMode = currentMode;
        volumeMode.setChecked(false);
        musicMode.setChecked(false);
        if (TextUtils.equals(currentMode, "music")) {
            musicMode.setChecked(true);
        } else {
            volumeMode.setChecked(true);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.music_headset_mode_fragment, rootKey);
        volumeMode = (SingleChoicePreference) findPreference("mode_volume");
        musicMode = (SingleChoicePreference) findPreference("mode_music");
        volumeMode.setOnPreferenceChangeListener(this);
        musicMode.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        String stringMode = currentMode;
        if (volumeMode == preference) {
            stringMode = "volume";
        } else if (musicMode == preference) {
            stringMode = "music";
        }
        if (!TextUtils.equals(currentMode, stringMode)) {
            HeadsetKeyMode.setMode(stringMode, getActivity());
            refreshMode();
        }
        // Returning false stops the preference from changing its own checked state; refreshMode
        // sets both states instead.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a mode that changed while this screen was hidden.
        refreshMode();
    }
}
