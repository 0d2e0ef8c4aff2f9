/*
 * Settings screen for sound-assist options. Each checkbox is loaded from a global setting or an
 * audio HAL parameter and writes back to the same place when toggled. onCreatePreferences must run
 * first, because it sets the resolver, audio manager and preference fields that onPreferenceChange
 * compares against. The ringtone-device and wireless entries are removed when the device property
 * or audio parameter shows no support.
 */
package app.sound;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.miui.torrera.R;
import com.miui.torrera.playervolume.DotService;

import preference.dialog.BasePreferenceFragment;

public class SoundAssistFragment extends BasePreferenceFragment implements
        Preference.OnPreferenceChangeListener {
    private static final String KEY_MULTI_MUSIC = "multi_music_coexistence";
    private static final String KEY_RINGTONE_OUTPUT_DEVICE = "ringtone_output_device";
    private static final String KEY_WIRELESS = "wireless_transmission_key";
    public static final String TAG = "SoundAssistSettings";
    private AudioManager mAudioManager;
    private CheckBoxPreference mMultiMusicPref;
    private CheckBoxPreference mRingtonePref;
    private CheckBoxPreference mSoundPref;
    private ContentResolver mSoundResolver;
    private Context mSoundSettingsContext;
    private Preference mWirelessPref;

    private boolean isSpeakerFilterOn() {
        // Only the exact reply set_spk_ring_filter_mask=3 counts as on; any other string,
        // including an empty one, reads as off.
        String paramValues = mAudioManager.getParameters("set_spk_ring_filter_mask");
        Log.d(TAG, "getRingtoneDeviceMode(), paramStr : " + paramValues);
        return "set_spk_ring_filter_mask=3".equals(paramValues);
    }

    private void setRingtoneMode(boolean isMiuiMode) {
        // true writes mask 3 and false writes mask 0, matching the value isSpeakerFilterOn tests
        // for.
        String paramStr = "set_spk_ring_filter_mask=" + (isMiuiMode ? 3 : 0);
        Log.d(TAG, "setRingtoneDeviceMode(), paramStr : " + paramStr);
        mAudioManager.setParameters(paramStr);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.sound_assist_settings_preference, rootKey);
        Context context = getActivity();
        this.mSoundSettingsContext = context;
        this.mSoundResolver = context.getContentResolver();
        this.mAudioManager = (AudioManager) this.mSoundSettingsContext.getSystemService("audio");
        this.mSoundPref = (CheckBoxPreference) findPreference("sound_assist_key");
        this.mSoundPref.setOnPreferenceChangeListener(this);
        // A missing global setting reads as 0, so the box starts unchecked.
        this.mSoundPref.setChecked(Settings.Global.getInt(this.mSoundResolver, "sound_assist_key", 0) != 0);
        this.mMultiMusicPref = (CheckBoxPreference) findPreference(KEY_MULTI_MUSIC);
        this.mMultiMusicPref.setOnPreferenceChangeListener(this);
        this.mMultiMusicPref.setChecked(Settings.Global.getInt(this.mSoundResolver, "key_ignore_music_focus_req", 0) != 0);
        this.mRingtonePref = (CheckBoxPreference) findPreference(KEY_RINGTONE_OUTPUT_DEVICE);
        // Without the vendor ring-filter property, the ringtone entry is dropped and never gets a
        // listener. That means onPreferenceChange cannot be reached for it.
        if (!SystemProperties.getBoolean("ro.vendor.audio.ring.filter", false)) {
            getPreferenceScreen().removePreference(this.mRingtonePref);
        } else {
            this.mRingtonePref.setOnPreferenceChangeListener(this);
            // The checkbox shows the inverse of the filter: checked while the speaker filter mask
            // is not 3.
            this.mRingtonePref.setChecked(!isSpeakerFilterOn());
        }
        this.mWirelessPref = findPreference(KEY_WIRELESS);
        String parameters = this.mAudioManager.getParameters("sound_transmit_support");
        // The wireless entry stays only when the audio parameter answers exactly
        // sound_transmit_support=true; a null or empty reply also removes it.
        if (parameters == null || parameters.length() < 1 || !"sound_transmit_support=true".equals(parameters)) {
            getPreferenceScreen().removePreference(this.mWirelessPref);
        }
    }

    @Override // androidx.preference.Preference.OnPreferenceChangeListener
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Every preference wired to this listener is a checkbox, so newValue is a Boolean.
        boolean checkedState = ((Boolean) newValue).booleanValue();
        int state = checkedState ? 1 : 0;
        if (preference == this.mSoundPref) {
            Settings.Global.putInt(this.mSoundResolver, "sound_assist_key", state);
            // Enabling is reported once through DotService.
            if (state != 0) {
                Intent intent = new Intent(this.mSoundSettingsContext, DotService.class);
                intent.putExtra(DotService.KEY_TYPE, DotService.TYPE_FEATURE_ON);
                this.mSoundSettingsContext.startService(intent);
            }
            Log.d(TAG, "allow multi sound assist: " + checkedState);
        } else if (preference == this.mMultiMusicPref) {
            Settings.Global.putInt(this.mSoundResolver, "key_ignore_music_focus_req", state);
            Log.d(TAG, "ignore music focus request: " + checkedState);
        } else if (preference == this.mRingtonePref) {
            // Inverted to match the load step, where a checked box means the filter is off.
            // Checking it therefore writes mask 0.
            setRingtoneMode(!checkedState);
        }
        // Returning true lets each checkbox take the new state after the matching setting or
        // parameter has been written.
        return true;
    }
}
