/*
 * Shows a grid of headset types and a checkbox that switches headset sound improvement, both
 * driven by one DiracUtils instance. onCreatePreferences creates and initializes that instance,
 * and only if that works does it wire the grid adapter, the listeners and the saved checkbox
 * state. onResume initializes the instance again, registers the headset receiver and syncs the
 * grid selection; onPause unregisters the receiver and releases the instance. The checkbox flips a
 * Settings.Global flag and the DiracUtils enabled state, and grid clicks store a new headset type.
 * Connection broadcasts run refreshEnabled, which disables the controls when no usable headset is
 * connected or DolbyAudioEffect reports DS on.
 */
package com.miui.torrera;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.dolby.dax.DolbyAudioEffect;
import com.miui.torrera.util.Utils;
import com.miui.torrera.view.GridPreference;
import com.miui.player.effect.dirac.DiracUtils;

import headset.AudioControlConnection;
import headset.HeadsetUtils;

import miuix.preference.PreferenceFragment;

public class HeadsetTypeSelectionFragment extends PreferenceFragment
        implements GridPreference.OnGridItemClickListener, Preference.OnPreferenceChangeListener {

    static final String TAG = "HeadsetSelectionFragment";
    private static final String SETTINGS_SYSTEM_IS_HEADSET_IMPROVE_SOUND = "settings_system_is_headset_improve_sound";
    private AudioControlConnection mAdapter;
    private GridPreference mPreHeadsetsGird;
    private CheckBoxPreference mHeadSetImproveSound;
    private DiracUtils mDiracUtil;
    private DolbyAudioEffect mDolbyAudio;
    /**
     * Cached copy of the Settings.Global flag. onPreferenceChange toggles it, and it decides
     * whether the grid is enabled.
     */
    private boolean isHeadSetImproveSound;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.music_headset_selection_fragment, rootKey);
        mPreHeadsetsGird = (GridPreference) findPreference("headsets_grid");
        mHeadSetImproveSound = (CheckBoxPreference) findPreference("headset_improve_sound_enable");
        // Set before the attempt and cleared if initialize throws, so the flag records a failed
        // initialization.
        DiracUtils.sCanInitialize = true;

        if (DiracUtils.isSupportDirac(getActivity())) {
            try {
                mDiracUtil = DiracUtils.newInstance();
                mDiracUtil.initialize();
            } catch (Exception e) {
                DiracUtils.sCanInitialize = false;
                e.printStackTrace();
                Log.e(TAG,"DiracUtils init false" + e);
            }
        }

        // mDiracUtil stays null after a failed initialization, and then the adapter, the listeners
        // and the saved state are never set up.
        if (DiracUtils.isSupportDirac(getActivity()) && mDiracUtil != null) {
            Log.e(TAG,"enter support Dirac");
            mAdapter = new AudioControlConnection(mDiracUtil);
            mPreHeadsetsGird.setAdapter(mAdapter);
            mPreHeadsetsGird.setItemClickListener(this);
            mHeadSetImproveSound.setOnPreferenceChangeListener(this);
            // A missing setting reads as 0, which leaves improvement off.
            isHeadSetImproveSound = Settings.Global.getInt(getActivity().getContentResolver(),
                    "settings_system_is_headset_improve_sound", 0) == 1;
            mPreHeadsetsGird.setEnabled(isHeadSetImproveSound);
            mHeadSetImproveSound.setChecked(isHeadSetImproveSound);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause under the same
        // isSupportDirac and instance check; the two must stay paired.
        if (DiracUtils.isSupportDirac(getActivity()) && mDiracUtil != null) {
            mDiracUtil.initialize();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction("miui.intent.action.ACTION_SYSTEM_UI_DOLBY_EFFECT_SWITCH");
            getActivity().registerReceiver(mHeadSetReceiver, filter);

            refreshHeadsetType();
        }

        if (Utils.isSupportDolbyDax()) {
            // Created lazily and set back to null in onPause, so each resume gets a new effect
            // instance.
            if (mDolbyAudio == null)
                mDolbyAudio = new DolbyAudioEffect(0, 0);
        }
    }

    @Override
    public void onPause() {
        if (DiracUtils.isSupportDirac(getActivity()) && mDiracUtil != null) {
            getActivity().unregisterReceiver(mHeadSetReceiver);
            mDiracUtil.release();
        }
        if (Utils.isSupportDolbyDax()) {
            if (mDolbyAudio != null) {
                mDolbyAudio.release();
                mDolbyAudio = null;
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onGridItemClick(GridPreference preference, int position) {
        // Ignores clicks while the DiracUtils instance has not been initialized.
        if (!mDiracUtil.hasInitialized())
            return;

        int headsetType = mAdapter.getHeadsetType(position);
        // Writes and refreshes only when the clicked type differs from the stored one, so tapping
        // the selected item again does nothing.
        if (headsetType != mDiracUtil.getHeadsetType(getActivity())) {
            mDiracUtil.setHeadsetType(preference.getContext(), headsetType);
            refreshHeadsetType();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == mHeadSetImproveSound) {
            // The new value comes from the cached field, not from newValue: a cached false writes
            // 1, a cached true writes 0, and the field is flipped afterwards.
            if (isHeadSetImproveSound) {
                Settings.Global.putInt(getActivity().getContentResolver(),
                        SETTINGS_SYSTEM_IS_HEADSET_IMPROVE_SOUND, 0);
            }
            else {
                Settings.Global.putInt(getActivity().getContentResolver(),
                        SETTINGS_SYSTEM_IS_HEADSET_IMPROVE_SOUND, 1);
            }
            isHeadSetImproveSound = !isHeadSetImproveSound;

            mPreHeadsetsGird.setEnabled(isHeadSetImproveSound);
            mHeadSetImproveSound.setChecked(isHeadSetImproveSound);

            // Applies the flipped state to the effect after the UI is updated. Returning true lets
            // the checkbox keep the change.
            mDiracUtil.setEnabled(getActivity().getApplicationContext(), isHeadSetImproveSound);
        }
        return true;
    }

    private void refreshHeadsetType() {
        if (DiracUtils.isSupportDirac(getActivity())) {
            int headsetType = mDiracUtil.getHeadsetType(getActivity());
            // indexOfHeadset gives -1 for a type the adapter does not list, and then the grid
            // selection and enabled state are left unchanged.
            int position = mAdapter.indexOfHeadset(headsetType);
            if (position == -1)
                return;
            mPreHeadsetsGird.setSelectedIndex(position);
            mPreHeadsetsGird.setEnabled(isHeadSetImproveSound);
        }
    }


    void refreshEnabled() {
        Context context = getActivity().getApplicationContext();
        boolean isHeadset = HeadsetUtils.isWiredHeadsetOn(context);
        boolean isUsbHeadset = HeadsetUtils.isUsbHeadsetOn();
        boolean isBtHeadset = HeadsetUtils.isBluetoothHeadsetConnected();
        // DS counts as off when no DolbyAudioEffect exists, which is the case after onPause or
        // when isSupportDolbyDax() was false at resume.
        final boolean isDsOpen = (mDolbyAudio == null) ? false : mDolbyAudio.getDsOn();
        if (DiracUtils.isSupportDirac(context)) {
            // A USB headset alone, on a device where isSupportTypeC() is false, gives false and
            // disables both controls; a wired or Bluetooth headset gives true.
            boolean isDiracOpen = isHeadset || ((isUsbHeadset && DiracUtils.isSupportTypeC())) || isBtHeadset;
            // Even with a headset, the controls are disabled while DS is on.
            boolean enableDiracEnable = isDiracOpen && !isDsOpen;
            mHeadSetImproveSound.setEnabled(enableDiracEnable);
            // The grid also needs the checkbox to be on, matching how onPreferenceChange enables
            // it.
            mPreHeadsetsGird.setEnabled(enableDiracEnable && isHeadSetImproveSound);
        }
    }

    private final BroadcastReceiver mHeadSetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive, action=" + action);
            // Checks the same four actions that the filter in onResume registers; any other action
            // is ignored.
            if (Intent.ACTION_HEADSET_PLUG.equals(action)
                    || BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)
                    || BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                    || "miui.intent.action.ACTION_SYSTEM_UI_DOLBY_EFFECT_SWITCH".equals(action)) {
                refreshEnabled();
            }
        }
    };
}
