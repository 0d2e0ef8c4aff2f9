/*
 * Preference screen for hearing assist, inflated from XML, that hands its device preference and
 * volume slider to the hosting activity through getters. Clicks on the device preference are
 * passed on to a SwitchDeviceListener when one is set.
 */
package com.miui.torrera.mihearingassist;

import android.os.Bundle;

import androidx.preference.Preference;

import com.miui.torrera.R;
import com.miui.torrera.mihearingassist.view.HearingSeekBarPreference;
import com.miui.torrera.mihearingassist.view.HearingTextPreference;

import preference.dialog.BasePreferenceFragment;

public class MiHearingAssistSettings extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private HearingTextPreference switchDevicePref;
    private HearingSeekBarPreference volumePref;
    private SwitchDeviceListener switchDeviceListener;
    
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.mi_hearing_assist_settings_preference, rootKey);
        
        // Both getters return null until this has run; the casts require the XML to declare these
        // keys with these preference types.
        switchDevicePref = (HearingTextPreference) findPreference("hearing_assist_switch_device");
        volumePref = (HearingSeekBarPreference) findPreference("hearing_assist_volume");
        switchDevicePref.setOnPreferenceClickListener(this);
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return true;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference ==switchDevicePref) {
            if (switchDeviceListener != null) {
                switchDeviceListener.onSwitchDeviceClick();
            }
        }
        // The click is always reported as not consumed by this listener, even after it is
        // forwarded.
        return false;
    }
    
    public HearingSeekBarPreference getVolumePref() {
        return volumePref;
    }
    
    public HearingTextPreference getSwitchDevicePref() {
        return switchDevicePref;
    }
    
    public void setSwitchDeviceListener(SwitchDeviceListener listener) {
        this.switchDeviceListener = listener;
    }
    
    /**
     * Set by the activity in bindListeners.
     */
    public interface  SwitchDeviceListener {
        void onSwitchDeviceClick();
    }
}
