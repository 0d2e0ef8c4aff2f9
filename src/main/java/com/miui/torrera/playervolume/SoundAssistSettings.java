/*
 * Settings screen that mirrors audio switches into global settings and audio parameters.
 * onCreatePreferences inflates the preferences, loads the current values into each checkbox and
 * removes entries the device does not support. onPreferenceChange then writes each toggle back to
 * the same store it was read from. The multi-sound and music-focus toggles are Settings.Global
 * integers, while the ringtone-device toggle lives only as an AudioManager parameter string, so
 * the fields set in onCreatePreferences must exist before any change callback runs.
 */
package com.miui.torrera.playervolume;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings.Global;
import android.util.Log;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.miui.torrera.R;

import miuix.preference.PreferenceFragment;

public class SoundAssistSettings extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener {

    public static final String TAG = "SoundAssistSettings";

    private static final String KEY_MULTI_SOUND = "sound_assist_key";
    private static final String KEY_IGNORE_MUSIC_FOCUS_REQ = "key_ignore_music_focus_req";

    private static final String IS_TRANSMIT_SUPPORT = "sound_transmit_support";
    /**
     * The exact reply getParameters must return for the wireless-transmission entry to stay
     * visible.
     */
    private static final String SUPPORT_TRANSMIT = IS_TRANSMIT_SUPPORT + "=true";

    private static final String KEY_PARAM_RINGTONE_DEVICE = "set_spk_ring_filter_mask";
    private static final String PARAM_RINGTONE_DEVICE_ON = KEY_PARAM_RINGTONE_DEVICE + "=3";
    private static final String PARAM_RINGTONE_DEVICE_OFF = KEY_PARAM_RINGTONE_DEVICE + "=0";

    private static final String RINGTONE_DEVICE_FEATURE_PROP = "ro.vendor.audio.ring.filter";

    private static final String PREF_MULTI_MUSIC = "multi_music_coexistence";
    private static final String PREF_RINGTONE_DEVICE = "ringtone_output_device";

    private static final String WIRELESS_TRANSIMISSION = "wireless_transmission_key";

    private CheckBoxPreference mMutileSoundPreference;

    private AudioManager mAudioManager;

    private CheckBoxPreference mMultiMusicPref;

    private CheckBoxPreference mRingtoneDevicePref;

    private Context mContext;
    private ContentResolver mResolver;

    private Preference mWirelessTransmission;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.sound_assist_settings_preference, rootKey);

        // The context, resolver and audio manager are cached here and reused by onPreferenceChange
        // and the ringtone helpers.
        mContext = getActivity();
        mResolver = mContext.getContentResolver();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        mMutileSoundPreference = (CheckBoxPreference) findPreference(KEY_MULTI_SOUND);
        mMutileSoundPreference.setOnPreferenceChangeListener(this);
        // A missing global setting reads as 0, so the box starts unchecked until a value has been
        // written once.
        mMutileSoundPreference.setChecked(Global.getInt(mResolver, KEY_MULTI_SOUND, 0) != 0);

        mMultiMusicPref = (CheckBoxPreference) findPreference(PREF_MULTI_MUSIC);
        mMultiMusicPref.setOnPreferenceChangeListener(this);
        mMultiMusicPref.setChecked(Global.getInt(mResolver, KEY_IGNORE_MUSIC_FOCUS_REQ, 0) != 0);

        mRingtoneDevicePref = (CheckBoxPreference) findPreference(PREF_RINGTONE_DEVICE);
        // The ringtone entry is shown only when this system property is true; an absent property
        // counts as false.
        if (!SystemProperties.getBoolean(RINGTONE_DEVICE_FEATURE_PROP, false)) {
            getPreferenceScreen().removePreference(mRingtoneDevicePref);
        } else {
            mRingtoneDevicePref.setOnPreferenceChangeListener(this);
            // The checkbox is inverted relative to the parameter: it is checked unless the audio
            // layer reports exactly the "=3" value.
            mRingtoneDevicePref.setChecked(!getRingtoneDeviceMode());
        }

        mWirelessTransmission = findPreference(WIRELESS_TRANSIMISSION);
        String paramStr = mAudioManager.getParameters(IS_TRANSMIT_SUPPORT);
        // Any reply other than exactly "sound_transmit_support=true", including null or empty,
        // removes the wireless entry.
        if (paramStr == null || paramStr.length() < 1 || !SUPPORT_TRANSMIT.equals(paramStr)) {
            getPreferenceScreen().removePreference(mWirelessTransmission);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final boolean checked = ((Boolean) newValue).booleanValue();
        final int enable = checked ? 1 : 0;
        if (preference == mMutileSoundPreference) {
            Global.putInt(mResolver, KEY_MULTI_SOUND, enable);
            // The service is started only when the option is turned on; turning it off just stores
            // 0.
            if (enable != 0) {
                Intent intent = new Intent(mContext, DotService.class);
                intent.putExtra("key_type", 0x2);
                mContext.startService(intent);
            }
            Log.d(TAG, "allow multi sound assist: " + checked);
        } else if (preference == mMultiMusicPref) {
            Global.putInt(mResolver, KEY_IGNORE_MUSIC_FOCUS_REQ, enable);
            Log.d(TAG, "ignore music focus request: " + checked);
        } else if (preference == mRingtoneDevicePref) {
            // Passing !checked keeps the inversion used when loading: checking writes the "=0"
            // parameter, unchecking writes "=3".
            setRingtoneDeviceMode(!checked);
        }
        // Returning true lets the checkbox accept the new state, also for preferences not matched
        // above.
        return true;
    }

    private boolean getRingtoneDeviceMode() {
        String paramStr = mAudioManager.getParameters(KEY_PARAM_RINGTONE_DEVICE);
        Log.d(TAG, "getRingtoneDeviceMode(), paramStr : " + paramStr);
        // Any other reply, such as null or the "=0" value, yields false.
        return PARAM_RINGTONE_DEVICE_ON.equals(paramStr);
    }

    private void setRingtoneDeviceMode(boolean speaker) {
        String paramStr = speaker ? PARAM_RINGTONE_DEVICE_ON : PARAM_RINGTONE_DEVICE_OFF;
        Log.d(TAG, "setRingtoneDeviceMode(), paramStr : " + paramStr);
        mAudioManager.setParameters(paramStr);
    }
}
