/*
 * Preference screen for choosing a headset preset from a grid and toggling an "improve sound"
 * checkbox, wired up only when Dirac is supported and a DiracUtils instance was created.
 * onCreatePreferences builds the Dirac helper and the grid adapter and loads the saved switch
 * state. onResume initializes Dirac again, registers a receiver for headset, Bluetooth and
 * Dolby-switch broadcasts and syncs the grid selection; onPause unregisters it and releases Dirac
 * and the Dolby effect. Broadcasts and a delayed handler message both end in refreshHeadsetState,
 * which enables the controls only while a usable headset is connected and Dolby is off.
 */
package headset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.miui.torrera.R;
import com.miui.torrera.view.GridPreference;

import app.audio.AudioUtils;
import com.dolby.dax.DolbyAudioEffect;
import com.miui.player.effect.dirac.DiracUtils;
import preference.dialog.BasePreferenceFragment;

public class HeadsetSelectionFragment extends BasePreferenceFragment 
					implements GridPreference.OnGridItemClickListener, Preference.OnPreferenceChangeListener {
	
	/**
	 * Maps grid positions to headset types and back; created only on the Dirac path, so grid
	 * clicks and updateGridSelection rely on it being set.
	 */
	private AudioControlConnection headsetAdapter;
	private GridPreference headsetGrid; 
	private DiracUtils diracUtils;
	private CheckBoxPreference improveSoundSwitch;
	/**
	 * Mirrors the global setting "settings_system_is_headset_improve_sound" (1 means on); the grid
	 * is enabled only while this is true.
	 */
	private boolean improveSoundEnabled;
	/**
	 * Main-looper handler whose message 1 runs refreshHeadsetState, so the delayed re-enable
	 * happens on the UI thread.
	 */
	private Handler handler;
	/**
	 * Created in onResume when Dolby DAX is supported and released in onPause; here it is only
	 * read to learn whether Dolby is on.
	 */
	private DolbyAudioEffect audioEffect;
	
	private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("HeadsetSelectionFragment", "onReceive, action=" + action);
            // Any of these four actions triggers a full re-check of connection and Dolby state;
            // all other actions are ignored.
            if ("android.intent.action.HEADSET_PLUG".equals(action)
                    || "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED"
                            .equals(action)
                    || "android.bluetooth.adapter.action.STATE_CHANGED".equals(action)
                    || "miui.intent.action.ACTION_SYSTEM_UI_DOLBY_EFFECT_SWITCH".equals(action)) {
                refreshHeadsetState();
            }
        }
	};

	/**
	 * Disables the controls after a new preset is selected; they are
	 * re-evaluated when the delayed message arrives.
	 */
	private void disableControlsTemporarily() {
		improveSoundSwitch.setEnabled(false);
		headsetGrid.setEnabled(false);
		handler.sendEmptyMessageDelayed(1, 300);
	}

	@Override
	public void onGridItemClick(GridPreference preference, int index) {
		// Clicks are ignored until Dirac reports it has initialized.
		if (!diracUtils.hasInitialized())
			return;
		final int selectedPreset = headsetAdapter.getHeadsetType(index);
		// Clicking the preset that is already active does nothing; only a different type is
		// written, shown as selected and followed by the temporary disable.
		if (selectedPreset != diracUtils.getHeadsetType(getActivity())) {
			diracUtils.setHeadsetType(preference.getContext(), headsetAdapter.getHeadsetType(index));
			updateGridSelection();
			disableControlsTemporarily();
		}
	}	 

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.music_headset_selection_fragment, rootKey);
		headsetGrid = (GridPreference) findPreference("headsets_grid");
		improveSoundSwitch = (CheckBoxPreference) findPreference("headset_improve_sound_enable");

		// The flag is set before trying, and cleared if newInstance or initialize throws. If
		// newInstance throws, diracUtils stays null and none of the Dirac controls below are wired
		// up.
		DiracUtils.sCanInitialize = true;
		if (DiracUtils.isSupportDirac(getActivity())) {
			try {
				diracUtils = DiracUtils.newInstance();
				diracUtils.initialize();
			} catch (Exception e) {
				DiracUtils.sCanInitialize = false;
				e.printStackTrace();
				Log.e("HeadsetSelectionFragment", "DiracUtils init false" + e);
			}

		}
		if (DiracUtils.isSupportDirac(getActivity()) && diracUtils != null) {
			Log.e("HeadsetSelectionFragment", "enter support Dirac");
			headsetAdapter = new AudioControlConnection(diracUtils);
			headsetGrid.setAdapter(headsetAdapter);
			headsetGrid.setItemClickListener(this);
			improveSoundSwitch.setOnPreferenceChangeListener(this);
			// A missing setting reads as 0, so the switch starts off.
			improveSoundEnabled = Settings.Global.getInt(getActivity().getContentResolver(), 
					"settings_system_is_headset_improve_sound", 0) == 1;
			headsetGrid.setEnabled(improveSoundEnabled);
			improveSoundSwitch.setChecked(improveSoundEnabled);
		}

		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (1 == msg.what) {
					refreshHeadsetState();
				}
			}
		};
	}

	
	@Override
	public void onDestroy() {
		// Drops a pending refresh, which would otherwise call getActivity after the fragment is
		// destroyed.
		handler.removeMessages(1);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Same condition as the registration in onResume, so the receiver is unregistered only
		// when it was registered.
		if (DiracUtils.isSupportDirac(getActivity()) && diracUtils != null) {
			getActivity().unregisterReceiver(headsetReceiver);
			diracUtils.release();
		}
		if (AudioUtils.isDolbyDaxSupported() && null != audioEffect) {
			audioEffect.release();
			// Clearing the field lets onResume create a fresh effect object.
			audioEffect = null;
		}
		super.onPause();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Toggles from the cached flag rather than reading newValue: for example, with the flag
		// true it writes 0, the flag becomes false, the grid is disabled and Dirac is turned off.
		// Returning true lets the checkbox accept the change.
		if (preference == improveSoundSwitch) {
			if (improveSoundEnabled) {
				Settings.Global.putInt(getActivity().getContentResolver(), 
						"settings_system_is_headset_improve_sound", 0);
			} else {
				Settings.Global.putInt(getActivity().getContentResolver(), 
						"settings_system_is_headset_improve_sound", 1);
			}
			improveSoundEnabled = !improveSoundEnabled;
			headsetGrid.setEnabled(improveSoundEnabled);
			improveSoundSwitch.setChecked(improveSoundEnabled);
			// diracUtils is non-null here, because this listener is set only on the path where
			// diracUtils was created.
			diracUtils.setEnabled(getActivity().getApplicationContext(),
					improveSoundEnabled);
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (DiracUtils.isSupportDirac(getActivity()) && diracUtils != null) {
			// Initialized on every resume because onPause releases Dirac.
			diracUtils.initialize();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.intent.action.HEADSET_PLUG");
			intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
			intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
			intentFilter.addAction("miui.intent.action.ACTION_SYSTEM_UI_DOLBY_EFFECT_SWITCH");
			// Exported so that broadcasts sent by other apps, such as the system UI Dolby switch,
			// are delivered.
			getActivity().registerReceiver(headsetReceiver, intentFilter, Context.RECEIVER_EXPORTED);
			updateGridSelection();
		}
		// Creates the Dolby effect only if none is held, so repeated resumes do not stack
		// instances.
		if (AudioUtils.isDolbyDaxSupported() && audioEffect == null) {
			audioEffect = new DolbyAudioEffect(0, 0);
		}
	}

	void refreshHeadsetState() {
		Context context = getActivity().getApplicationContext();
		boolean wiredOn = HeadsetUtils.isWiredHeadsetConnected(context);
		boolean bluetoothOn = HeadsetUtils.isBluetoothHeadsetConnected();
		boolean leOn = HeadsetUtils.isLeHeadsetConnected(context);
		// With no effect object, Dolby counts as off.
		boolean dolbyOn = audioEffect != null ? audioEffect.getDsOn() : false;
		if (DiracUtils.isSupportDirac(context)) {
			// Example: Bluetooth connected but DiracUtils.isHeadsetSupported false, with no wired
			// or LE headset, disables the switch. The grid additionally needs improveSoundEnabled.
			boolean enable = (wiredOn || (bluetoothOn && DiracUtils.isHeadsetSupported())
							|| leOn) && !dolbyOn;
			improveSoundSwitch.setEnabled(enable);
			headsetGrid.setEnabled(enable && improveSoundEnabled);
		}
	}

	private void updateGridSelection() {
		if (DiracUtils.isSupportDirac(getActivity())) {
			final int preset = diracUtils.getHeadsetType(getActivity());
			// An index of -1 means the current type is not in the grid, and the selection and
			// enabled state are left as they were.
			final int index = headsetAdapter.indexOfHeadset(preset);
			if (index != -1) {
				headsetGrid.setSelectedIndex(index);
				headsetGrid.setEnabled(improveSoundEnabled);
			}
		}
	}

}
