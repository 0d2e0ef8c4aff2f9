/*
 * Defines the transmission settings screen: it inflates a device row, a scene drop-down and a
 * volume slider from XML and fills the drop-down from two string arrays. Scene changes and
 * device-row taps go to a single SettingsListener that the host activity sets. The host reads the
 * preferences through the getters after creation to restore saved values.
 */
package com.miui.torrera.transaudioient;

import android.os.Bundle;

import androidx.preference.Preference;

import com.miui.torrera.R;
import com.miui.torrera.transaudioient.view.MiuiSeekBarPreference;

import preference.dialog.BasePreferenceFragment;

import miuix.preference.DropDownPreference;
import miuix.preference.TextPreference;

public class WirelessTransmissionSettings extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private TextPreference switchDevicePref;

    private DropDownPreference switchScenesPref;

    private MiuiSeekBarPreference volumePref;

    private SettingsListener settingsListener;

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // The casts assume the XML holds these keys with exactly these preference types.
        setPreferencesFromResource(R.xml.transmission_settings_preference, rootKey);
        switchDevicePref = (TextPreference) findPreference("sound_transmission_switch_device");
        switchScenesPref = (DropDownPreference) findPreference("sound_transmission_switch_scenes");
        volumePref = (MiuiSeekBarPreference) findPreference("sound_transmission_volume");
        switchDevicePref.setOnPreferenceClickListener(this);
        switchScenesPref.setOnPreferenceChangeListener(this);

        // Entries and values are parallel arrays; the selected value string is what
        // onPreferenceChange parses as an integer, for example "1" becomes 1.
        String[] entryValues = getResources().getStringArray(R.array.sound_effect_values);
        String[] entries = getResources().getStringArray(R.array.switch_sound_effect);
        switchScenesPref.setEntries(entries);
        switchScenesPref.setEntryValues(entryValues);
        switchScenesPref.setValue(String.valueOf(0));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == switchScenesPref){
            // Requires setSettingsListener to have been called before the user changes the scene;
            // returning true lets the new value be stored.
            settingsListener.onItemChange(Integer.parseInt((String) newValue));
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == switchDevicePref){
            settingsListener.onSwitchDevicePrefClick();
        }
        // Returns false, so the click is reported as not consumed after the listener has been
        // told.
        return false;
    }

    public DropDownPreference getSwitchScenesPref() {
        return switchScenesPref;
    }

    public MiuiSeekBarPreference getVolumePref() {
        return volumePref;
    }

    public TextPreference getSwitchDevicePref() {
        return switchDevicePref;
    }

    public void setSettingsListener(SettingsListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    public interface SettingsListener{
        void onItemChange(int value);
        void onSwitchDevicePrefClick();
    }
}
