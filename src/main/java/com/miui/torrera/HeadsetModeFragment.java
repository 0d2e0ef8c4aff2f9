/*
 * Lets the user pick between the volume and music headset key modes with two radio preferences
 * backed by HeadsetKeyMode. The stored mode is read on each resume and mirrored into the buttons.
 * A tap writes the new mode and re-reads it, so the buttons follow the stored value rather than
 * their own clicks.
 */
package com.miui.torrera;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;

import headset.HeadsetKeyMode;

import miuix.preference.PreferenceFragment;
import miuix.preference.RadioButtonPreference;

public class HeadsetModeFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener {
    static final String TAG = "HeadsetModeFragment";

    private static final String KEY_MODE_VOLUME = "mode_volume";
    private static final String KEY_MODE_MUSIC = "mode_music";

    private RadioButtonPreference mPrefModeVolume, mPrefModeMusic;

    /**
     * Last mode shown in the buttons; refresh() skips redrawing while the stored mode still
     * matches it.
     */
    private String mLastMode = null;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.music_headset_mode_fragment, rootKey);

        mPrefModeVolume = (RadioButtonPreference) findPreference(KEY_MODE_VOLUME);
        mPrefModeMusic = (RadioButtonPreference) findPreference(KEY_MODE_MUSIC);

        mPrefModeVolume.setOnPreferenceChangeListener(this);
        mPrefModeMusic.setOnPreferenceChangeListener(this);
    }


    View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once and cached, with the preference list nested inside the custom layout's
        // container; later calls return the same view.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_headset_mode, container, false);
            ((ViewGroup) mRootView.findViewById(R.id.prefs_container)).addView(super.onCreateView(
                    inflater, container, savedInstanceState));
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        final String mode = HeadsetKeyMode.getMode();
        if (TextUtils.equals(mLastMode, mode)) {
            return;
        }
        mLastMode = mode;
        // Both buttons are cleared first so exactly one ends up checked; any mode other than music
        // selects volume.
        mPrefModeVolume.setChecked(false);
        mPrefModeMusic.setChecked(false);
        if (TextUtils.equals(mode, "music")) {
            mPrefModeMusic.setChecked(true);
        } else {
            mPrefModeVolume.setChecked(true);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String mode = mLastMode;
        if (mPrefModeVolume == preference) {
            mode = "volume";
        } else if (mPrefModeMusic == preference) {
            mode = "music";
        }
        if (!TextUtils.equals(mLastMode, mode)) {
            HeadsetKeyMode.setMode(mode, getActivity());
            refresh();
        }
        // Returning false keeps the preference from changing itself; refresh() has already set the
        // checked state from the stored mode.
        return false;
    }
}
