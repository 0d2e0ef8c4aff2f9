/*
 * Shows a headset sound-effects screen where the user picks one effect engine ("dolby", "torrera",
 * "harmankardon" or "none") and sets related options such as HiFi mode, spatial audio, 3D
 * surround, scenarios and the audio-visual lock screen. onCreatePreferences binds the rows, opens
 * an A2DP proxy, probes a Spatializer by reflection, builds diracManager and removes unsupported
 * rows. onResume rebuilds engine state and registers the receivers that onPause removes. User
 * changes, plug and Bluetooth broadcasts, proxy connection and the Dolby switch broadcast all end
 * in refreshEnabled, the central visibility pass. The selected effect is derived from live engine
 * state by getEnabledEffect, not stored in the list.
 */
package headset;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothCodecConfig;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.Spatializer;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.miui.misound.MusicDsClient;
import com.miui.torrera.AudioVisualPreviewActivity;
import com.miui.torrera.CustomizedSoundActivity;
import com.miui.torrera.HeadsetCalibrateActivity;
import com.miui.torrera.R;
import com.miui.torrera.view.AudioVisualPreference;

import com.miui.player.effect.dirac.SongDiracUtils;
import com.miui.player.effect.dirac.MiSoundUtils;
import com.miui.player.effect.dirac.DiracUtils;

import com.dolby.dax.DolbyAudioEffect;

import app.audio.AudioUtils;
import app.audio.BackgroundTaskRunner;
import app.audio.DolbyEffectController;
import app.audio.TorreRaPreferences;
import app.audio.MqsReporter;

import preference.dialog.BasePreferenceFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import miui.os.Build;
import miui.util.FeatureParser;

import miuix.preference.DropDownPreference;
import miuix.preference.TextPreference;

/**
 * The fragment is its own change listener. onPreferenceChange tells rows apart by object identity,
 * and updatePreferences attaches the listener only to rows that stay on screen.
 */
public class HeadsetSettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    private DropDownPreference effectSelection;
    private PreferenceCategory effectCategory;
    private PreferenceCategory audioEffectCategory;
    private TextPreference headsetModeText;
    private DropDownPreference scenarioSelection;
    private CheckBoxPreference speakerScenarioResume;
    private CheckBoxPreference audioVisualScreenLock;
    private AudioVisualPreference audioVisualStyle;
    private CheckBoxPreference keyAudioVisualWakeLock;
    private TextPreference headsetTypeText;
    private CheckBoxPreference hifiEnable;
    private Preference equalizerPref;
    private Preference soundIdPref;
    private Preference dolbySettingsPref;
    private Preference customizedSoundPref;
    protected CheckBoxPreference dolbyDaxSwitch;
    private DropDownPreference daxProfileSelection;
    private TextPreference daxGepEntrance;
    private CheckBoxPreference spatialAudioSwitch;
    /**
     * Set when the A2DP proxy connects; an earlier proxy is closed first, and onDestroy closes and
     * clears it. isSpatializerCodecSupported reads codecs only while this is non-null.
     */
    public BluetoothA2dp a2dpProfile;
    CheckBoxPreference surround3dSwitch;
    /**
     * Created in initDirac when Dirac is supported, or lazily by getEnabledEffect. Several paths
     * cast it straight to MiSoundUtils, while others test with instanceof first.
     */
    public DiracUtils diracManager;
    AudioControlConnection audioControlConnection;
    /**
     * Read from diracManager.isEnabled in onResume and passed to EffectKeys.setEffectEnabled in
     * onDestroy.
     */
    private boolean diracSupported;
    private MusicDsClient dolbyServiceHelper;
    /**
     * True between onClientConnected and onClientDisconnected of the bound service client;
     * updateDolbySummary does nothing while it is false.
     */
    boolean dolbyReady;
    public Spatializer spatializer;
    /**
     * True only when getSpatializer was found by reflection and reports an immersive audio level
     * above 0. It decides throughout the screen whether the spatial audio switch (true) or the 3D
     * surround switch (false) is used.
     */
    private boolean spatialAudioV3 = false;
    private AudioControlReceiver audioControlReceiver;
    /**
     * Created in updatePreferences, onResume or getDolbyEffect, and each new instance is also
     * handed to DolbyEffectController. onPause and onDestroy release and null it, and
     * getDolbyEffect replaces it once it has lost control.
     */
    protected DolbyAudioEffect dolbyEffect = null;
    protected boolean dolbyEnabled;
    /**
     * volatile because the BackgroundTaskRunner task in setDolbyMode clears it on another thread.
     * While it is true, a change to the Dolby switch is rejected by returning false.
     */
    volatile boolean dolbyChanging;
    BluetoothAdapter bluetoothAdapter;
    private IntentFilter surroundFilter;
    public Context hostContext;
    BluetoothProfile.ServiceListener profileListener;
    /**
     * Set first thing in onDestroy, so a proxy that arrives afterwards is closed at once instead
     * of being stored.
     */
    boolean destroying;
    /**
     * One worker thread and a queue of one, with DiscardOldestPolicy, so at most one command runs
     * and one waits. A further command replaces the waiting one, so the newest is kept. For
     * example, three fast spatial-audio toggles run the first, drop the second and queue the third.
     */
    ThreadPoolExecutor commandExecutor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.MICROSECONDS, new ArrayBlockingQueue(1), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Set to true by the executor task after each spatializer switch attempt, including one whose
     * reflective call failed.
     */
    volatile boolean spatialAudioSet = false;
    /**
     * Created without an explicit Looper, so it posts to the thread that built the fragment.
     * connectionReceiver's delayed refreshes run here, and onPause removes every pending one.
     */
    private final Handler refreshHandler = new Handler();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Kept as the context for resources and headset checks inside callbacks; refreshEnabled
        // returns early while it is null.
        hostContext = getActivity();
        setPreferencesFromResource(R.xml.music_headset_settings, rootKey);
        bluetoothAdapter = ((BluetoothManager) hostContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        profileListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // A proxy delivered after onDestroy began is closed straight away, so nothing
                // outlives the fragment.
                if (HeadsetSettingsFragment.this.destroying) {
                    Log.d("HeadsetSettings", "onServiceConnected with mIsDestroying");
                    ((BluetoothManager) HeadsetSettingsFragment.this.hostContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().closeProfileProxy(BluetoothProfile.A2DP, proxy);
                    return;
                }
                // A second connection would otherwise leave the earlier proxy open, so that proxy
                // is closed before it is replaced.
                if (HeadsetSettingsFragment.this.a2dpProfile != null) {
                    Log.d("HeadsetSettings", "onServiceConnected with exist adapter");
                    HeadsetSettingsFragment.this.bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, HeadsetSettingsFragment.this.a2dpProfile);
                }
                // Only the A2DP profile is kept and cast to BluetoothA2dp. The UI refresh happens
                // only while the fragment is attached.
                if (profile == BluetoothProfile.A2DP) {
                    Log.d("HeadsetSettings", "onServiceConnected with A2DP");
                    HeadsetSettingsFragment.this.a2dpProfile = (BluetoothA2dp) proxy;
                    HeadsetSettingsFragment.this.getActiveDevice(profile);
                    if (HeadsetSettingsFragment.this.getActivity() != null) {
                        HeadsetSettingsFragment.this.refreshEnabled();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        };
        // The proxy arrives later through profileListener. Until then a2dpProfile is null, and the
        // codec check in isSpatializerCodecSupported passes by default.
        bluetoothAdapter.getProfileProxy(hostContext.getApplicationContext(), profileListener, BluetoothProfile.A2DP);
        effectSelection = (DropDownPreference) findPreference("effect_selection");
        if (AudioUtils.isTorreraHeadsetOnly()) {
            effectSelection.setTitle(getResources().getString(R.string.effect_selection_headset));
        }
        effectCategory = (PreferenceCategory) findPreference("effect_setting");
        headsetModeText = (TextPreference) findPreference("headset_mode");
        // These rows sit inside effectCategory, so they are looked up there; updatePreferences may
        // later remove some of them from it.
        scenarioSelection = (DropDownPreference) effectCategory.findPreference("scenario_selection");
        audioVisualScreenLock = (CheckBoxPreference) effectCategory.findPreference("audio_visual_screen_lock_enable");
        audioVisualStyle = (AudioVisualPreference) effectCategory.findPreference("audio_visual_style");
        keyAudioVisualWakeLock = (CheckBoxPreference) effectCategory.findPreference("key_audio_visual_wake_lock");

        audioEffectCategory = (PreferenceCategory) findPreference("audio_effect_optimize");
        speakerScenarioResume = (CheckBoxPreference) findPreference("speaker_scenario_resume");
        hifiEnable = (CheckBoxPreference) findPreference("hifi_enable");
        headsetTypeText = (TextPreference) findPreference("headset_type");
        equalizerPref = findPreference("equalizer");
        soundIdPref = findPreference("sound_id");
        dolbySettingsPref = findPreference("dolby_settings");
        customizedSoundPref = findPreference("customized_sound");
        dolbyDaxSwitch = (CheckBoxPreference) findPreference("dolby_dax_switch");
        daxProfileSelection = (DropDownPreference) findPreference("dax_profile_selection");
        daxGepEntrance = (TextPreference) findPreference("dax_gep_entrance");
        spatialAudioSwitch = (CheckBoxPreference) findPreference("spatial_audio_switch");
        surround3dSwitch = (CheckBoxPreference) findPreference("effect_3d_surround_switch");

        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // getSpatializer is called by reflection. Any failure leaves spatializer null and
        // spatialAudioV3 false, so the screen falls back to the 3D surround switch.
        if (spatializer == null) {
            try {
                Class audioManagerClazz = am.getClass();
                Method getSpatializerMethod = audioManagerClazz.getDeclaredMethod("getSpatializer");
                spatializer = (Spatializer) getSpatializerMethod.invoke(am);
                if (spatializer != null) {
                    spatialAudioV3 = spatializer.getImmersiveAudioLevel() > 0;
                }
            } catch (Exception e) {
                Log.d("HeadsetSettings", "fail to getSpatiazlier");
            }
        }
        Log.d("HeadsetSettings", "supports spatial audio 3.0 " + spatialAudioV3);
        // The order matters: spatializer, spatialAudioV3 and diracManager must be settled before
        // updatePreferences decides which rows to keep and before registerSurroundReceiver decides
        // whether to listen.
        initDirac();
        updatePreferences();
        requestRequiredPermissions();
        registerSurroundReceiver();
        // Reports the starting state. The same three values (Dolby selected, spatial audio
        // checked, 3D surround checked) are reported again after changes and in onDestroy.
        MqsReporter.saveHeadsetSettingsStatus(effectSelection.getValue().equals("dolby"),
                spatialAudioSwitch != null && spatialAudioSwitch.isChecked(),
                surround3dSwitch != null && surround3dSwitch.isChecked());

    }

    /**
     * Keeps surround3dSwitch in step with the persisted 3D surround property whenever the
     * state-changed action is broadcast, including by this fragment's own onPreferenceChange. It
     * is registered only when the spatial audio switch is not in use.
     */
    private final BroadcastReceiver surroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("HeadsetSettings", "onReceive, action=" + action);
            if ("com.miui.torrera.ACTION_3D_SURROUND_STATE_CHANGED".equals(action)) {
                surround3dSwitch.setChecked(SystemProperties.getBoolean("persist.vendor.audio.3dsurround.enable", false));
            }
        }
    };

    /**
     * Recomputes row visibility and summaries from the current outputs (wired, USB, Bluetooth),
     * feature flags and the selected effect. The UI is the only thing written, except through
     * refreshEffectSelectionVisibility: its call to updateEffectSelectionPreference may switch
     * engines and write the effect_implementer setting.
     */
    protected void refreshEnabled() {
        if (hostContext == null) {
            return;
        }
        boolean isHeadSetOn = HeadsetUtils.isWiredHeadsetOn(hostContext);
        boolean isUsbHeadSet = HeadsetUtils.isUsbHeadsetOn();
        boolean isBluetoothSetOn = HeadsetUtils.isBluetoothConnected(hostContext);
        boolean supportHiFi = DiracUtils.isSupportHiFi();
        boolean supportDolbyDax = AudioUtils.isDolbyDaxSupported();
        // A null list value counts as "none", and "none" hides almost every effect row below.
        String selectedEffect = "none";
        if (effectSelection != null) {
            refreshEffectSelectionVisibility();
            selectedEffect = effectSelection.getValue();
            if (selectedEffect == null) {
                selectedEffect = "none";
            }
        }

        Log.i("HeadsetSettings", String.format("refreshEnabled: isHeadSetOn %s, isUsbHeadSet %s, isBluetoothSetOn %s, supportHiFi %s, supportDolbyDax %s selectedEffect %s",
                isHeadSetOn, isUsbHeadSet, isBluetoothSetOn, supportHiFi, supportDolbyDax, selectedEffect));
        boolean isHifiEnable = false;
        if (supportHiFi) {
            // refresh hifi
            boolean isHeadSet = isHeadSetOn && !isUsbHeadSet;
            isHifiEnable = isHeadSet && hifiEnable.isChecked();
            // refresh dax
            if (supportDolbyDax) {
                // Once the Dolby effect is on, the HiFi row is hidden, although isHifiEnable keeps
                // its value. dolbyEffect is read directly here; onResume and updatePreferences
                // create it when Dolby is supported.
                isHeadSet = isHeadSet && !this.dolbyEffect.getDsOn();
                if (dolbyDaxSwitch != null) {
                    // The Dolby switch and HiFi exclude each other: while HiFi is active on a
                    // wired headset, the Dolby switch is hidden.
                    dolbyDaxSwitch.setVisible(!selectedEffect.equals("none") && !isHifiEnable);
                }
            }
            // refresh torrera hifi enable
            hifiEnable.setVisible(!selectedEffect.equals("none") && isHeadSet);

            // refresh gep
            daxGepEntrance.setVisible(!selectedEffect.equals("none") && (!isHifiEnable || !selectedEffect.equals("torrera")));
        }

        if (DiracUtils.isSupportDirac(this.hostContext)) {
            // HiFi mode blocks Dirac unless the output is USB. isHeadSetEnabled differs only in
            // also requiring isTorreraBtCustEnabled for Bluetooth.
            boolean isDiracEnabled = (isUsbHeadSet || !isHifiModeOn()) && (isHeadSetOn || (isUsbHeadSet && DiracUtils.isSupportTypeC()) || (isBluetoothSetOn && AudioUtils.isTorreraBluetoothEnabled()));
            boolean isHeadSetEnabled = (isUsbHeadSet || !isHifiModeOn()) && (isHeadSetOn || (isUsbHeadSet && DiracUtils.isSupportTypeC()) || (isBluetoothSetOn && AudioUtils.isTorreraBluetoothEnabled() && AudioUtils.isTorreraBtCustEnabled()));

            boolean supportSpk = AudioUtils.isSpatializerSpeakerSupported();
            // Only one of the two switches is offered. With spatialAudioV3 the 3D surround row is
            // hidden, and the spatial audio row is evaluated further down.
            if (!AudioUtils.isSpatialFeatureEnabled() || spatialAudioV3) {
                surround3dSwitch.setVisible(false);
            } else {
                boolean available = isDiracEnabled || supportSpk;
                // Example: Bluetooth connected with torrera over Bluetooth enabled, no speaker
                // support and effect "dolby" gives available true and visible true. The same state
                // with "harmankardon" or "none" hides the row.
                boolean visible = available && (selectedEffect.equals("dolby") || selectedEffect.equals("torrera"));
                Log.e("HeadsetSettings", "isDiracEnabled " + isDiracEnabled + ", isSupportSpeaker " + supportSpk + ", is3dSurroundAvailble " + available);
                if (supportSpk) {
                    surround3dSwitch.setSummary(R.string.effect_virtual_surround_summary_spk);
                } else {
                    surround3dSwitch.setSummary(String.format(this.hostContext.getResources().getString(R.string.effect_virtual_surround_summary), Double.valueOf(5.1)));
                }
                surround3dSwitch.setVisible(visible);
            }

            if (spatialAudioV3) {
                boolean isSpatialSwitchVisible = (isDiracEnabled || supportSpk) && (selectedEffect.equals("dolby") || selectedEffect.equals("torrera"));
                Log.e("HeadsetSettings", "isDiracEnabled " + isDiracEnabled + ", isSupportSpeaker " + supportSpk);
                if (supportSpk) {
                    spatialAudioSwitch.setSummary(R.string.spatial_audio_summary_spk);
                } else {
                    spatialAudioSwitch.setSummary(R.string.spatial_audio_summary);
                }
                spatialAudioSwitch.setVisible(isSpatialSwitchVisible);
                // Even when otherwise visible, the switch is hidden when the platform reports
                // spatial audio as unsupported, when the A2DP codec is neither SBC nor AAC on the
                // "mediatek" vendor, or when an LE headset is available.
                if (HeadsetUtils.isSpatialAudioUnsupported() || !isSpatializerCodecSupported() || getLeConnectionState() == AudioSystem.DEVICE_STATE_AVAILABLE) {
                    spatialAudioSwitch.setVisible(false);
                }
            } else {
                spatialAudioSwitch.setVisible(false);
            }

            // torrera entries are hidden while Dolby is on
            if (supportDolbyDax) {
                DolbyAudioEffect dolbyEffect = this.dolbyEffect;
                if (dolbyEffect != null) {
                    boolean isDolbyOn = dolbyEffect.getDsOn();
                    // This runs after the two switch rows above, so 3D surround and spatial audio
                    // visibility still use the values from before Dolby was considered. Only the
                    // rows below see the reduced values.
                    isDiracEnabled = isDiracEnabled && !isDolbyOn;
                    isHeadSetEnabled = isHeadSetEnabled && !isDolbyOn;
                }
            }

            // refresh Equalizer
            if (equalizerPref != null) {
                equalizerPref.setVisible(!selectedEffect.equals("none") && isDiracEnabled);
                if (AudioUtils.isIndependentEqualizerEnabled()) {
                    // With an independent equalizer the row also needs the global improve-sound
                    // flag to be 1. The flag defaults to 0 when unset, which hides the row.
                    int improveSound = Settings.Global.getInt(getActivity().getContentResolver(), "settings_system_is_headset_improve_sound", 0);
                    equalizerPref.setVisible(!selectedEffect.equals("none") && isDiracEnabled && improveSound == 1);
                }
            }

            // refresh header type
            if (headsetTypeText != null) {
                headsetTypeText.setVisible(!selectedEffect.equals("none") && isDiracEnabled);
            }
            customizedSoundPref.setVisible(!selectedEffect.equals("none") && isHeadSetEnabled);
            soundIdPref.setVisible(!selectedEffect.equals("none") && isHeadSetEnabled);
            boolean isHeadsetConnected = isUsbHeadSet || isHeadSetOn || isBluetoothSetOn;
            // On the "thyme" device the speaker resume row shows only with no headset. The GEQ
            // entry is rewritten once more, now needing a headset and HiFi off.
            if (Build.DEVICE.equals("thyme")) {
                speakerScenarioResume.setVisible(!selectedEffect.equals("none") && !isHeadsetConnected);
                daxGepEntrance.setVisible(!selectedEffect.equals("none") && isHeadsetConnected && !isHifiEnable);
            }
            // The scenario list is hidden on headphone-only builds, but a connected headset shows
            // it again for any effect except "none". On HiFi builds the check below overrides
            // both.
            if (AudioUtils.isScenarioHeadphoneOnly()) {
                scenarioSelection.setVisible(false);
            }
            if (isHeadsetConnected) {
                scenarioSelection.setVisible(!selectedEffect.equals("none"));
            }
        }
        // This sits outside the Dirac block, so on HiFi builds it decides the scenario row's
        // visibility last: the row is hidden whenever HiFi is active.
        if (supportHiFi) {
            scenarioSelection.setVisible(!selectedEffect.equals("none") && !isHifiEnable);
        }

        // A USB headset without Type-C support cannot use these effects, so both rows show the
        // unsupported summary in place of their usual text.
        if (isUsbHeadSet && !DiracUtils.isSupportTypeC()) {
            if (equalizerPref != null) {
                equalizerPref.setSummary(R.string.music_unsupport_effect_summary);
            }
            hifiEnable.setSummary(R.string.music_unsupport_effect_summary);
        } else {
            if (equalizerPref != null) {
                equalizerPref.setSummary(R.string.music_equalizer_summary);
            }
            hifiEnable.setSummary(R.string.music_hifi_summary);
        }
    }

    private boolean isSpatializerCodecSupported() {
        // The codec check applies only on the "mediatek" vendor with a live A2DP proxy; everywhere
        // else the result is true. No active device also gives true. An unreadable codec config
        // gives false, and so does any codec type other than SBC or AAC, including the -1 failure
        // value.
        if ("mediatek".equals(FeatureParser.getString("vendor")) && this.a2dpProfile != null) {
            BluetoothDevice activeDevice = getActiveDevice(this.a2dpProfile);
            Log.d("HeadsetSettings", "supportCodecforSpatializer active device : " + activeDevice);
            if (activeDevice != null) {
                // The three reflective readers return null or -1 on failure instead of throwing,
                // so a failure at any step ends in false here.
                Object readCodecStatus = readCodecStatus(this.a2dpProfile, activeDevice);
                Object readCodecConfig = readCodecStatus != null ? readCodecConfig(readCodecStatus) : null;
                if (readCodecConfig == null) {
                    return false;
                }
                int currentCodec = readCodecType(readCodecConfig);
                Log.d("HeadsetSettings", "supportCodecforSpatializer: currentCodec " + currentCodec);
                if (currentCodec != BluetoothCodecConfig.SOURCE_CODEC_TYPE_AAC && currentCodec != BluetoothCodecConfig.SOURCE_CODEC_TYPE_SBC) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Device-name test that decides whether the separate Dolby service client is bound and whether
     * its summary row is kept.
     */
    private boolean isAriesDevice() {
        return Build.DEVICE.equals("aries");
    }

    /**
     * Rebuilds the list entries first, which may change the stored value, then shows the effect
     * settings category and the GEQ entry for the current value. refreshEnabled calls this at its
     * start and may later override the GEQ entry.
     */
    private void refreshEffectSelectionVisibility() {
        if (effectSelection == null) {
            return;
        }
        updateEffectSelectionPreference();
        String selectedEffect = effectSelection.getValue();
        boolean isDolbyProfileVisible = selectedEffect.equals("dolby");
        // "harmankardon" shares the torrera settings rows, and all three real effects show the GEQ
        // entry before the GEQ-headset-only filter below.
        boolean isTorreraSettingsVisible = selectedEffect.equals("torrera") || selectedEffect.equals("harmankardon");
        boolean isGeqVisible = selectedEffect.equals("torrera") || selectedEffect.equals("dolby") || selectedEffect.equals("harmankardon");
        if (AudioUtils.isGeqHeadsetOnly()) {
            // For GEQ-headset-only builds, selecting torrera or HarmanKardon hides the torrera
            // settings and GEQ rows, unless HarmanKardon is blocked.
            boolean enable = HeadsetUtils.isHarmanKardonBlocked(hostContext) || !(selectedEffect.equals("torrera") || selectedEffect.equals("harmankardon"));
            isTorreraSettingsVisible = isTorreraSettingsVisible && enable;
            isGeqVisible = isGeqVisible && enable;
        }
        Log.d("HeadsetSettings", "refreshEffectSelectionEnabled(): currEffect " + selectedEffect +
                ", isDolbyProfileVisible " + isDolbyProfileVisible +
                ", isTorreraSettingsVisible " + isTorreraSettingsVisible +
                ", isGeqVisible " + isGeqVisible);
        // The category is shown for torrera, HarmanKardon or Dolby. Its title names Dolby only
        // when Dolby is the selection.
        if (isTorreraSettingsVisible || isDolbyProfileVisible) {
            audioEffectCategory.setVisible(true);
            audioEffectCategory.setTitle(isDolbyProfileVisible ?
                    getResources().getString(R.string.dolby_dax_setting) : getResources().getString(R.string.torrera_effect_setting));
        } else {
            audioEffectCategory.setVisible(false);
        }
        daxGepEntrance.setVisible(isGeqVisible);
    }

    /**
     * initDirac registers this only for a SongDiracUtils manager. It forwards each
     * service-connected broadcast to audioControlConnection.refresh and does nothing while that
     * connection is null.
     */
    public class AudioControlReceiver extends BroadcastReceiver {
        public AudioControlReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (HeadsetSettingsFragment.this.audioControlConnection != null) {
                Log.i("HeadsetSettings", "AudioControlServiceConnReceiver,  onReceive() ...");
                HeadsetSettingsFragment.this.audioControlConnection.refresh();
            }
        }
    }

    /**
     * Registers surroundReceiver under the same condition onDestroy uses to unregister it: only
     * when the spatial audio switch is not in use. It is registered as exported, so a broadcast
     * with that action from another app also updates the switch.
     */
    private void registerSurroundReceiver() {
        if (spatialAudioV3 && spatializer != null) {
            return;
        }
        Log.d("HeadsetSettings", "initDolbyStatusListener");
        surroundFilter = new IntentFilter("com.miui.torrera.ACTION_3D_SURROUND_STATE_CHANGED");
        getActivity().registerReceiver(surroundReceiver, surroundFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Returns false only when a Bluetooth device is connected and the build lacks torrera over
     * Bluetooth. With no Bluetooth connection it always returns true.
     */
    private boolean isTorreraSupported() {
        FragmentActivity activity = getActivity();
        if (!AudioUtils.isBluetoothTorreraSupported() && HeadsetUtils.isBluetoothConnected(activity)) {
            Log.d("HeadsetSettings", "BT not support torrera");
            return false;
        }
        return true;
    }

    /**
     * Returns true only when effects are disabled for Bluetooth and a Bluetooth device is
     * connected. In that case getEnabledEffect reports "none" and the list drops "dolby" and
     * "torrera".
     */
    private boolean isEffectUnsupported() {
        FragmentActivity activity = getActivity();
        if (!AudioUtils.isTorreraBluetoothDisabled() || !HeadsetUtils.isBluetoothConnected(activity)) {
            return false;
        }
        Log.d("HeadsetSettings", "not support Effect");
        return true;
    }

    /**
     * Dirac runs for both torrera and HarmanKardon, and Dolby only for "dolby". Each engine is set
     * from the selection rather than toggled.
     */
    private boolean onEffectSelectionChanged(Object newValue) {
        String selectedEffect = (String) newValue;
        Log.d("HeadsetSettings", "onEffectSelectionPreferenceChanged(): value " + selectedEffect);
        boolean isDolbySelected = selectedEffect.equals("dolby");
        boolean isTorreraSelected = false;
        boolean isHarmanKardonSelected = false;
        if (!isDolbySelected) {
            if (selectedEffect.equals("torrera")) {
                isTorreraSelected = true;
            } else if (selectedEffect.equals("harmankardon")) {
                isHarmanKardonSelected = true;
            }
        }
        ((MiSoundUtils) this.diracManager).setEffectEnable(isTorreraSelected || isHarmanKardonSelected);
        setHarmanKardonEnabled(isHarmanKardonSelected);
        setDolbySafely(isDolbySelected);
        // Re-applying a switch through onPreferenceChange keeps its engine in step with the new
        // effect. "none" forces it off, and a checked switch is pushed on again only for "dolby"
        // or "torrera", not "harmankardon". These calls never change the checkbox itself.
        if (AudioUtils.isSpatialFeatureEnabled() && !spatialAudioV3) {
            if (selectedEffect.equals("none")) {
                onPreferenceChange(surround3dSwitch, Boolean.FALSE);
            } else if (surround3dSwitch.isChecked() && (isDolbySelected || isTorreraSelected)) {
                onPreferenceChange(surround3dSwitch, Boolean.TRUE);
            }
        }
        // For the spatial switch, the call returns early when the spatializer already has the
        // requested state, so work is queued only for a real change.
        if (spatialAudioV3 && spatializer != null) {
            if (selectedEffect.equals("none")) {
                onPreferenceChange(spatialAudioSwitch, Boolean.FALSE);
            } else if (spatialAudioSwitch.isChecked() && (isDolbySelected || isTorreraSelected)) {
                onPreferenceChange(spatialAudioSwitch, Boolean.TRUE);
            }
        }
        // The listener runs before the preference would store the value, so the value is set here
        // so that refreshEnabled sees the new selection. refreshEnabled then rebuilds the list and
        // may reset the value from getEnabledEffect.
        effectSelection.setValue(selectedEffect);
        refreshEnabled();
        // The value is read back after refreshEnabled, because that pass may have replaced it with
        // what the engines actually report.
        String newEffect = effectSelection.getValue();
        boolean newIsDolbySelected = newEffect.equals("dolby");
        boolean spatial = spatialAudioSwitch != null && spatialAudioSwitch.isChecked();
        boolean is3DSurround = surround3dSwitch != null && surround3dSwitch.isChecked();
        MqsReporter.saveHeadsetSettingsStatus(newIsDolbySelected, spatial, is3DSurround);
        return true;
    }

    /**
     * Tells rows apart by identity. Paths that return early skip the final report: the effect
     * list, the scenario list, a Dolby change rejected during a fade, and a spatial switch that
     * already matches. Every other path reports the current states and accepts the change.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (effectSelection == preference) {
            return onEffectSelectionChanged(newValue);
        }
        if (scenarioSelection == preference) {
            Log.d("HeadsetSettings", "value is " + newValue);
            DiracUtils manager = this.diracManager;
            if (manager instanceof MiSoundUtils) {
                ((MiSoundUtils) manager).setScenario(Integer.parseInt((String) newValue));
            }
            return true;
        }
        Context activity = getActivity();
        if (preference == audioVisualScreenLock) {
            int enable = (Boolean) newValue ? 1 : 0;
            try {
                Settings.Global.putInt(getActivity().getContentResolver(), "audio_visual_screen_lock_on", enable);
            } catch (NumberFormatException e) {
                Log.e("HeadsetSettings", "could not persist audio visual screen lock display settings", e);
            }
            // The style and wake lock rows depend on the lock screen option, so they follow it at
            // once; onResume applies the same rule from the stored setting.
            audioVisualStyle.setVisible(enable != 0);
            keyAudioVisualWakeLock.setVisible(enable != 0);
        } else if (preference == keyAudioVisualWakeLock) {
            int enable = (Boolean) newValue ? 1 : 0;
            try {
                Settings.Global.putInt(getActivity().getContentResolver(), "audio_visual_wake_lock", enable);
            } catch (NumberFormatException e) {
                Log.e("HeadsetSettings", "could not persist audio visual wake lock setting", e);
            }
        } else if (preference == hifiEnable) {
            int enable = (Boolean) newValue ? 1 : 0;
            // Example: unchecking gives "hifi_mode=false". The same string goes to the audio
            // parameters, the Dirac manager (as 0 or 1) and the player broadcast below.
            String parameter = "hifi_mode=" + (enable != 0);
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setParameters(parameter);
            this.diracManager.setHifiMode(enable);
            if (enable == 0) {
                audioManager.setParameters("hifi_volume=0");
                // Leaving HiFi caps the music volume at two thirds of its maximum, rounded down.
                // Example: a maximum of 15 gives floor(15 / 1.5) = 10, so a volume of 12 is
                // lowered to 10 and a volume of 8 is left alone.
                int musicMax = (int) Math.floor(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 1.5F);
                int musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Log.i("HeadsetSettings", "get non-hifi volume: " + String.valueOf(musicVolume) + ", max:" + String.valueOf(musicMax));
                if (musicVolume > musicMax) {
                    Log.i("HeadsetSettings", "set non-hifi volume: " + String.valueOf(musicMax));
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicMax, 0);
                }
            }
            Intent intent = new Intent();
            intent.setAction("com.miui.player.musicservicecommand");
            intent.putExtra("command", "toggleHiFi");
            intent.putExtra("hifi_state", parameter);
            activity.sendBroadcast(intent);
            // The switch is re-read from the audio parameters instead of trusting newValue, so it
            // shows the state the platform accepted.
            refreshHifiSwitch();
            refreshEnabled();
            Log.i("HeadsetSettings", "HIFI mode change: " + parameter);
        } else if (preference == dolbyDaxSwitch) {
            boolean enable = (Boolean) newValue;
            // A fade still in progress rejects the change; returning false leaves the checkbox
            // unchanged.
            if (dolbyChanging) {
                return false;
            }
            Log.d("HeadsetSettings", "set torrera status: " + !enable);
            ((MiSoundUtils) this.diracManager).setEffectEnable(true);
            if (enable) {
                ((MiSoundUtils) this.diracManager).setEffectEnable(false);
            }
            setDolbySafely(enable);
            dolbyEnabled = enable;
            // With fade support the parameter change goes through setDolbyMode. During playback
            // this calls setDolbySafely a second time, on a background thread.
            if (AudioUtils.isDolbyFadeSwitchEnabled()) {
                setDolbyMode(enable);
            }
            // Turning Dolby on drops HiFi mode, matching the rule in refreshEnabled that the two
            // are not offered together.
            if (enable && DiracUtils.isSupportHiFi() && hifiEnable.isChecked()) {
                ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).setParameters("hifi_mode=false");
                refreshHifiSwitch();
            }
            refreshEnabled();
        } else if (preference == daxProfileSelection) {
            DolbyEffectController instance = DolbyEffectController.getInstance();
            String value = (String) newValue;
            instance.setProfile(value);
            // The chosen profile also goes to the spatializer, but only while it is enabled. It is
            // sent as a 4-byte buffer filled by AudioUtils.writeIntLittleEndian through the
            // reflective setEffectParameter call with id 256. Failures are printed and ignored.
            if (spatializer != null) {
                Class<?> clazz = spatializer.getClass();
                byte[] parameterBuffer = new byte[4];
                AudioUtils.writeIntLittleEndian(Integer.parseInt(value), parameterBuffer, 0);
                try {
                    if (spatializer.isEnabled()) {
                        Log.d("HeadsetSettings", "call Spatializer.setEffectParameter to set profile " + newValue);
                        Method setEffectParameterMethod = clazz.getDeclaredMethod("setEffectParameter", int.class, byte[].class);
                        setEffectParameterMethod.invoke(spatializer, 256, parameterBuffer);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (preference == spatialAudioSwitch) {
            if (spatializer != null) {
                // Nothing is queued when the spatializer already has the requested state.
                if (spatializer.isEnabled() == ((Boolean) newValue).booleanValue()) {
                    return true;
                }
                Class<?> spatializerClazz = spatializer.getClass();
                // The switch runs on commandExecutor, so the sleeps below never block the UI
                // thread, and rapid toggles collapse as described on that field.
                commandExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        AudioManager audioManager = (AudioManager) HeadsetSettingsFragment.this.getActivity().getSystemService(Context.AUDIO_SERVICE);
                        // The volume is captured before muting. The restore sits after the catch,
                        // so the volume is restored even if setEnabled throws.
                        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // mute music while the spatializer is switched, then restore the volume
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 536871424);
                        try {
                            // The pauses are 150 ms before setEnabled, 450 ms after it and 150 ms
                            // after restoring the volume. Music stays muted across the switch, and
                            // one switch holds the worker thread for about 750 ms.
                            Thread.sleep(150);
                            Log.d("HeadsetSettings", "onPreferenceChange: T to set spatial audio  value: " + String.valueOf(newValue));
                            Method setEnabledMethod = spatializerClazz.getDeclaredMethod("setEnabled", boolean.class);
                            setEnabledMethod.invoke(HeadsetSettingsFragment.this.spatializer, newValue);
                            Thread.sleep(450);
                        } catch (Exception e) {
                            Log.d("HeadsetSettings", "onPreferenceChange: T set spatial audio failed: " + e);
                            e.printStackTrace();
                        }
                        spatialAudioSet = true;
                        // restore sound
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 536871424);
                        try {
                            Thread.sleep(150);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if (preference == surround3dSwitch) {
            // The engine is set only for a MiSoundUtils manager, but the broadcast is sent either
            // way, so surroundReceiver and any other listener hear the new state.
            Log.d("HeadsetSettings", "set3DSurroundEnable: " + newValue);
            boolean enable3dSurround = (Boolean) newValue;
            DiracUtils manager = this.diracManager;
            if (manager instanceof MiSoundUtils) {
                ((MiSoundUtils) manager).set3DSurroundEnable(enable3dSurround);
            }
            Intent intent = new Intent();
            intent.setAction("com.miui.torrera.ACTION_3D_SURROUND_STATE_CHANGED");
            intent.putExtra("state", enable3dSurround);
            hostContext.sendBroadcast(intent);
        } else if (preference == speakerScenarioResume) {
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            int option = (Boolean) newValue ? 1 : 0;
            // The global setting and the volume-curve parameter both follow the switch. The two
            // scenario numbers are passed to diracManager as given.
            Settings.Global.putInt(getActivity().getContentResolver(), "settings_system_speaker_scenario_value", option);
            if (option != 0) {
                Log.d("HeadsetSettings", "onPreferenceChange: switch origin speaker effect");
                ((MiSoundUtils) this.diracManager).setScenario(60);
                audioManager.setParameters("old_volume_curve=true");
            } else {
                Log.d("HeadsetSettings", "onPreferenceChange: switch dxo speaker effect");
                ((MiSoundUtils) this.diracManager).setScenario(61);
                audioManager.setParameters("old_volume_curve=false");
            }
        }
        MqsReporter.saveHeadsetSettingsStatus(effectSelection.getValue().equals("dolby"),
                spatialAudioSwitch != null && spatialAudioSwitch.isChecked(),
                surround3dSwitch != null && surround3dSwitch.isChecked());
        return true;
    }

    /**
     * Does nothing unless the build enables HarmanKardon. getEnabledEffect reads the global flag
     * written here and counts an unset flag as 1. Enabling re-applies the manager's current
     * scenario; disabling sets scenario 6.
     */
    private void setHarmanKardonEnabled(boolean enabled) {
        if (!AudioUtils.isHarmanKardonEnabled()) {
            Log.d("HeadsetSettings", "HarmanKardon is not supported");
            return;
        }
        Settings.Global.putInt(getActivity().getContentResolver(), "settings_system_harman_kardon_enable", enabled ? 1 : 0);
        if (enabled) {
            DiracUtils diracManager = this.diracManager;
            ((MiSoundUtils) diracManager).setScenario(((MiSoundUtils) diracManager).getScenario());
        } else {
            ((MiSoundUtils) this.diracManager).setScenario(6);
        }
    }

    /**
     * During playback the parameter change runs once in the background, guarded by dolbyChanging;
     * a call made meanwhile takes the direct path. Without playback the parameter is applied at
     * once on the calling thread.
     */
    private void setDolbyMode(boolean dolbyEnable) {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        final String parameter = "dolby_mode=" + dolbyEnable;
        if (!dolbyChanging && audioManager.isMusicActive()) {
            dolbyChanging = true;
            BackgroundTaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    audioManager.setParameters(parameter);
                    // setDolbySafely is synchronized on the fragment, so this call waits for any
                    // Dolby change or release on the UI thread to finish.
                    setDolbySafely(dolbyEnable);
                    dolbyChanging = false;
                }
            });
        } else {
            audioManager.setParameters(parameter);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if ("calibrate".equals(preference.getKey())) {
            if (!HeadsetUtils.isWiredHeadsetOn(hostContext) && !HeadsetUtils.isUsbHeadsetOn() && !HeadsetUtils.isCalibratable(hostContext)) {
                Toast.makeText(hostContext, R.string.music_headset_no_contected, Toast.LENGTH_SHORT).show();
            } else {
                startActivity(new Intent(hostContext, HeadsetCalibrateActivity.class));
            }
            return true;
        }
        if ("customized_sound".equals(preference.getKey())) {
            startActivity(new Intent(hostContext, CustomizedSoundActivity.class));
            return true;
        } else if ("audio_visual_style".equals(preference.getKey())) {
            startActivity(new Intent(hostContext, AudioVisualPreviewActivity.class));
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onDestroy() {
        destroying = true;
        // Same condition as registerSurroundReceiver, so the receiver is removed under the same
        // test that added it.
        if (!spatialAudioV3 || spatializer == null) {
            getActivity().unregisterReceiver(surroundReceiver);
        }
        MqsReporter.saveHeadsetSettingsStatus(effectSelection.getValue().equals("dolby"),
                spatialAudioSwitch != null && spatialAudioSwitch.isChecked(),
                surround3dSwitch != null && surround3dSwitch.isChecked());
        MqsReporter.reportSoundFunctionUse();
        MqsReporter.resetStatus();
        if (isAriesDevice()) {
            dolbyServiceHelper.unBindDsService(getActivity());
        }
        if (DiracUtils.isSupportDirac(getActivity())) {
            EffectKeys.setEffectEnabled(diracSupported);
            DiracUtils manager = this.diracManager;
            // Same test initDirac used when it registered audioControlReceiver.
            if ((manager instanceof SongDiracUtils) && DiracUtils.isUsingSongDiracUtils()) {
                unregisterAudioControlReceiver();
            }
        }
        // Released under the fragment lock shared with setDolbySafely, so a background Dolby
        // change cannot run on an instance while it is being released.
        synchronized (this) {
            if (AudioUtils.isDolbyDaxSupported() && this.dolbyEffect != null) {
                this.dolbyEffect.release();
                this.dolbyEffect = null;
            }
        }
        commandExecutor.shutdown();
        SoundIdPrefs.putHeadsetBoolean(getActivity().getApplicationContext(), "isFade", false);
        Log.d("HeadsetSettings", "onDestroy: mBluetoothA2dp=null? " + (this.a2dpProfile == null));
        if (this.a2dpProfile != null) {
            this.bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, this.a2dpProfile);
            this.a2dpProfile = null;
        }
        if (this.bluetoothAdapter != null) {
            this.bluetoothAdapter = null;
        }
        if (this.profileListener != null) {
            this.profileListener = null;
        }
        super.onDestroy();
    }

    private int getLeConnectionState() {
        int leStatus = 0;
        // The connection state is queried only on the "mediatek" vendor and is 0 elsewhere. An
        // available LE headset hides the spatial audio switch in refreshEnabled.
        if ("mediatek".equals(FeatureParser.getString("vendor"))) {
            leStatus = AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_BLE_HEADSET, "");
        }
        Log.d("HeadsetSettings", "getConnectionStateforLe: leStatus " + leStatus);
        return leStatus;
    }


    @Override
    public void onPause() {
        // Drops delayed refreshes posted by connectionReceiver so that none runs while the
        // fragment is paused.
        refreshHandler.removeCallbacksAndMessages(null);
        // Undoes onResume's registrations under the same feature tests. diracManager is released
        // here and initialized again in onResume.
        if (DiracUtils.isSupportDirac(getActivity()) && this.diracManager != null) {
            getActivity().unregisterReceiver(this.connectionReceiver);
            this.diracManager.release();
        }
        if (AudioUtils.isDolbyDaxSupported()) {
            getActivity().unregisterReceiver(this.dolbySwitchReceiver);
        }
        super.onPause();
        synchronized (this) {
            if (AudioUtils.isDolbyDaxSupported() && this.dolbyEffect != null) {
                this.dolbyEffect.release();
                this.dolbyEffect = null;
            }
        }
        if (AudioUtils.isDpAudioSupported() && AudioUtils.isDolbyDaxSupported()) {
            getActivity().unregisterReceiver(this.hdmiReceiver);
        }
    }

    // updates the effect category title after an HDMI audio plug change
    public void onHdmiAudioPlugChanged(int state) {
        // The plug state is used only when effectSelection is null; otherwise the title follows
        // the selected effect. Example: with no list, state 0 gives the Dolby title and any other
        // state gives the torrera title.
        if (effectSelection != null) {
            boolean isDolby = "dolby".equals(effectSelection.getValue());
            audioEffectCategory.setTitle(isDolby ?
                    getResources().getString(R.string.dolby_dax_setting) : getResources().getString(R.string.torrera_effect_setting));
        } else {
            audioEffectCategory.setTitle(state == 0 ?
                    getResources().getString(R.string.dolby_dax_setting) : getResources().getString(R.string.torrera_effect_setting));
        }
    }

    @Override
    public void onResume() {
        // Rebuilds the engine state that onPause released and re-syncs each control with stored
        // settings. Dolby and Dirac are set up before refreshEnabled, whose visibility pass reads
        // both.
        super.onResume();
        TorreRaPreferences mPref = TorreRaPreferences.getInstance(hostContext);
        int geqId = mPref.getSelectGeqId();
        String[] entries = getResources().getStringArray(R.array.dax_geq_select_text);
        // The stored GEQ id indexes the label array directly, so it must lie inside that array.
        daxGepEntrance.setText(entries[geqId]);

        if (AudioUtils.isDolbyDaxSupported()) {
            // onPause nulls dolbyEffect, so each return to the screen creates a fresh instance and
            // registers it with DolbyEffectController.
            if (dolbyEffect == null) {
                dolbyEffect = new DolbyAudioEffect(0, 0);
                DolbyEffectController.getInstance().setDolbyEffect(dolbyEffect);
                if (!dolbyEffect.hasControl()) {
                    Log.w("HeadsetSettings", "Dolby audio effect is out of control");
                }
            }

            boolean isDolbyEnabled = dolbyEffect.getDsOn();
            // Re-applying the state just read changes nothing, unless getDolbyEffect first
            // replaces an instance that lost control.
            setDolbySafely(isDolbyEnabled);
            if (dolbyDaxSwitch != null) {
                dolbyDaxSwitch.setChecked(isDolbyEnabled);
            }
            dolbyEnabled = isDolbyEnabled;
            if (AudioUtils.isDpAudioSupported()) {
                getActivity().registerReceiver(hdmiReceiver, hdmiFilter, Context.RECEIVER_EXPORTED);
            }
        }

        // The receiver registered here lists wired plug, A2DP, headset active device, adapter
        // state and LE audio actions. connectionReceiver acts only on the wired plug, adapter, LE
        // and A2DP actions.
        if (DiracUtils.isSupportDirac(getActivity()) && this.diracManager != null) {
            this.diracManager.initialize();
            this.diracSupported = this.diracManager.isEnabled(getActivity());
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HEADSET_PLUG");
            filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
            filter.addAction("android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED");
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            filter.addAction("android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED");
            getActivity().registerReceiver(this.connectionReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        if (DiracUtils.isSupportHiFi()) {
            refreshHifiSwitch();
        }
        // When Bluetooth cannot carry torrera but torrera is active, playback is moved to Dolby.
        if (!isTorreraSupported()) {
            if (getEnabledEffect().equals("torrera")) {
                ((MiSoundUtils) diracManager).setEffectEnable(false);
                setDolbySafely(true);
            }
        }
        refreshEnabled();
        if (AudioUtils.isDolbyDaxSupported()) {
            IntentFilter dolbySwitchFilter = new IntentFilter();
            dolbySwitchFilter.addAction("miui.intent.action.ACTION_SYSTEM_UI_DOLBY_EFFECT_SWITCH");
            getActivity().registerReceiver(this.dolbySwitchReceiver, dolbySwitchFilter, Context.RECEIVER_EXPORTED);
        }
        if (isAriesDevice()) {
            updateDolbySummary();
        }
        // The summary shows whether the headset keys act in volume mode or music mode.
        if ("volume".equals(HeadsetKeyMode.getMode())) {
            headsetModeText.setText(R.string.music_headset_mode_volume);
        } else {
            headsetModeText.setText(R.string.music_headset_mode_music);
        }
        int is_open = Settings.Global.getInt(getActivity().getContentResolver(), "settings_system_is_headset_improve_sound", 0);
        if (headsetTypeText != null) {
            if (is_open == 1) {
                headsetTypeText.setText(R.string.music_headset_is_open);
            } else {
                headsetTypeText.setText(R.string.music_headset_not_open);
            }
        }

        boolean isAudioVisualOpen = Settings.Global.getInt(getActivity().getContentResolver(), "audio_visual_screen_lock_on", 0) == 1;
        audioVisualScreenLock.setChecked(isAudioVisualOpen);
        audioVisualStyle.setVisible(isAudioVisualOpen);

        keyAudioVisualWakeLock.setChecked(Settings.Global.getInt(getActivity().getContentResolver(), "audio_visual_wake_lock", 0) == 1);
        keyAudioVisualWakeLock.setVisible(isAudioVisualOpen);

        int currentAudioVisualStyle = Settings.Global.getInt(getActivity().getContentResolver(), "settings_system_audiovisual_scene_id", 0);
        // TypedArray must be recycled after use, so it is released right after the single icon
        // lookup.
        TypedArray icons_array = hostContext.getResources().obtainTypedArray(R.array.audio_visual_img_raw);
        audioVisualStyle.setIconResId(icons_array.getResourceId(currentAudioVisualStyle, 0));
        icons_array.recycle();

        // Each mode restores only its own switch: the 3D surround switch from the system property,
        // or the spatial audio switch from the global setting.
        if (!spatialAudioV3 || spatializer == null) {
            boolean isDiracEnabled = SystemProperties.getBoolean("persist.vendor.audio.3dsurround.enable", false);
            surround3dSwitch.setChecked(isDiracEnabled);
        } else {
            boolean sp = Settings.Global.getInt(getActivity().getContentResolver(), "spatial_audio_feature_enable", 0) == 1;
            spatialAudioSwitch.setChecked(sp);
        }
    }

    private void refreshHifiSwitch() {
        boolean hifiEnabled = isHifiModeOn();
        hifiEnable.setChecked(hifiEnabled);
    }

    /**
     * Returns false without querying when HiFi is unsupported. Otherwise any reply without the
     * word "false" counts as on, and a null reply counts as off. Example: "hifi_mode=true" gives
     * true and "hifi_mode=false" gives false.
     */
    private boolean isHifiModeOn() {
        if (!DiracUtils.isSupportHiFi()) {
            return false;
        }
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        String hifiState = audioManager.getParameters("hifi_mode");
        if (hifiState == null) {
            hifiState = "default_hifi_mode=false";
        }
        Log.d("HeadsetSettings", "HIFI mode get: " + hifiState);
        return !hifiState.contains("false");
    }

    /**
     * Runs once from onCreatePreferences. It removes rows the device lacks, attaches listeners to
     * the rows that stay and fills lists from current engine values, then runs the first
     * visibility pass.
     */
    private void updatePreferences() {
        // The scenario list stays only when the scenario property is set and diracManager is a
        // MiSoundUtils; its value is the manager's current scenario.
        if (SystemProperties.getBoolean("ro.vendor.audio.sfx.scenario", false)
                && (this.diracManager instanceof MiSoundUtils)) {
            this.scenarioSelection.setOnPreferenceChangeListener(this);
            int scenario = ((MiSoundUtils) this.diracManager).getScenario();
            String[] entryValues = getResources().getStringArray(R.array.scenario_selector_values);
            String[] entryTitles = getResources().getStringArray(R.array.scenario_selector_titles);
            this.scenarioSelection.setEntries(entryTitles);
            this.scenarioSelection.setEntryValues(entryValues);
            this.scenarioSelection.setValue(String.valueOf(scenario));
        } else {
            this.effectCategory.removePreference(this.scenarioSelection);
        }
        String device = Build.DEVICE;
        if (!device.equals("thyme")) {
            audioEffectCategory.removePreference(speakerScenarioResume);
        } else {
            boolean resumeOn = Settings.Global.getInt(getActivity().getContentResolver(), "settings_system_speaker_scenario_value", 0) == 1;
            speakerScenarioResume.setChecked(resumeOn);
            speakerScenarioResume.setOnPreferenceChangeListener(this);
        }
        if (!SystemProperties.getBoolean("ro.vendor.audio.sfx.audiovisual", false)) {
            effectCategory.removePreference(audioVisualScreenLock);
            effectCategory.removePreference(audioVisualStyle);
            effectCategory.removePreference(keyAudioVisualWakeLock);
        } else {
            audioVisualScreenLock.setOnPreferenceChangeListener(this);
            keyAudioVisualWakeLock.setOnPreferenceChangeListener(this);
        }
        // With Dolby support the scenario list is removed even if the check above kept it, and a
        // Dolby effect instance is created here, before onResume runs.
        if (AudioUtils.isDolbyDaxSupported()) {
            effectCategory.removePreference(scenarioSelection);
            audioEffectCategory.setTitle(getResources().getString(R.string.torrera_effect_setting));
            this.dolbyEffect = new DolbyAudioEffect(0, 0);
            DolbyEffectController.getInstance().setDolbyEffect(dolbyEffect);
            if (dolbyDaxSwitch != null) {
                dolbyDaxSwitch.setOnPreferenceChangeListener(this);
            }
            if (daxProfileSelection != null) {
                daxProfileSelection.setEntries(R.array.dax_profile_titles);
                daxProfileSelection.setEntryValues(R.array.dax_profile_values);
                int profile = this.dolbyEffect.getProfile();
                daxProfileSelection.setValue(String.valueOf(profile));
                daxProfileSelection.setOnPreferenceChangeListener(this);
            }
            boolean isDolbyEnabled = this.dolbyEffect.getDsOn();
            setDolbySafely(isDolbyEnabled);
            if (dolbyDaxSwitch != null) {
                dolbyDaxSwitch.setChecked(isDolbyEnabled);
            }
        }
        // An emptied category is removed from the screen so that no bare header remains.
        if (effectCategory.getPreferenceCount() == 0) {
            getPreferenceScreen().removePreference(effectCategory);
        }
        if (DiracUtils.isSupportHiFi()) {
            hifiEnable.setOnPreferenceChangeListener(this);
            if (device.equals("scorpio") || device.equals("lithium")) {
                hifiEnable.setTitle(R.string.music_hd_title);
            }
        } else {
            audioEffectCategory.removePreference(hifiEnable);
        }
        if (isAriesDevice()) {
            this.dolbyServiceHelper = MusicDsClient.newInstance();
            this.dolbyServiceHelper.setEventListener(dolbyCallback);
            this.dolbyServiceHelper.bindDsService(getActivity());
        } else {
            audioEffectCategory.removePreference(dolbySettingsPref);
        }
        if (!AudioUtils.isSupportSoundVersion(getActivity())) {
            boolean res = audioEffectCategory.removePreference(customizedSoundPref);
            Log.i("HeadsetSettings", "remove mPreCustomizedSound preference success=" + res);
        }
        // At most one of the spatial audio and 3D surround rows remains. spatialAudioV3 with a
        // spatializer keeps spatial audio; otherwise 3D surround is kept, and the spatial feature
        // flag below can still remove it.
        if (spatialAudioV3 && spatializer != null) {
            spatialAudioSwitch.setChecked(Settings.Global.getInt(getActivity().getContentResolver(), "spatial_audio_feature_enable", 0) == 1);
            spatialAudioSwitch.setOnPreferenceChangeListener(this);
            boolean res = audioEffectCategory.removePreference(surround3dSwitch);
            Log.i("HeadsetSettings", "remove m3dSurroundPreference preference success=" + res);
        } else {
            boolean res = audioEffectCategory.removePreference(spatialAudioSwitch);
            Log.i("HeadsetSettings", "remove mSpatialAudioPreference preference success=" + res);
        }
        if (!AudioUtils.isSpatialFeatureEnabled()) {
            boolean res = audioEffectCategory.removePreference(surround3dSwitch);
            Log.i("HeadsetSettings", "remove m3dSurroundPreference preference success=" + res);
        } else {
            surround3dSwitch.setOnPreferenceChangeListener(this);
        }

        // Sound ID and customized sound exclude each other: with Sound ID support the customized
        // sound row goes, otherwise the Sound ID row does. The customized row was already dropped
        // above when the sound version is unsupported.
        if (!AudioUtils.isSoundIdSupported()) {
            boolean res = audioEffectCategory.removePreference(soundIdPref);
            Log.i("HeadsetSettings", "updatePreference: remove mPreSoundID preference success=" + res);
        } else {
            boolean res = audioEffectCategory.removePreference(customizedSoundPref);
            Log.i("HeadsetSettings", "updatePreference: remove mPreCustomizedSound preference success=" + res);
        }
        if (audioEffectCategory.getPreferenceCount() == 0) {
            getPreferenceScreen().removePreference(audioEffectCategory);
        }

        if (effectSelection != null) {
            updateEffectSelectionPreference();
            refreshEnabled();
            effectSelection.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * Starts from the full title and value arrays and removes entries from both lists at the index
     * of a value, so titles and values stay aligned. Besides building the list it can change
     * engines, and it writes the resulting value to the global effect_implementer setting.
     */
    private void updateEffectSelectionPreference() {
        if (effectSelection == null) {
            return;
        }

        boolean isDolbyEffectSupported = AudioUtils.isDolbyDaxSupported();
        boolean isTorreraEffectSupported = DiracUtils.isSupportDirac(getActivity());
        boolean isHarmanKardonSupported = AudioUtils.isHarmanKardonEnabled() && !HeadsetUtils.isHarmanKardonBlocked(hostContext);

        List<String> effectTitles = new ArrayList<>(Arrays.asList(hostContext.getResources()
                .getStringArray(R.array.effect_selector_titles)));
        List<String> effectValues = new ArrayList<>(Arrays.asList(hostContext.getResources()
                .getStringArray(R.array.effect_selector_values)));

        if (!isDolbyEffectSupported) {
            int dolbyIndex = effectValues.indexOf("dolby");
            if (dolbyIndex >= 0) {
                Log.d("HeadsetSettings", "updateEffectSelectionPreference(): !isDolbySupported remove " + effectValues.get(dolbyIndex));
                effectTitles.remove(dolbyIndex);
                effectValues.remove(dolbyIndex);
            }
        }
        if (!isTorreraEffectSupported) {
            int torreraIndex = effectValues.indexOf("torrera");
            if (torreraIndex >= 0) {
                Log.d("HeadsetSettings", "updateEffectSelectionPreference(): !isTorreraSupported remove " + effectValues.get(torreraIndex));
                effectTitles.remove(torreraIndex);
                effectValues.remove(torreraIndex);
            }
        }
        if (!isHarmanKardonSupported) {
            int harmanKardonIndex = effectValues.indexOf("harmankardon");
            if (harmanKardonIndex >= 0) {
                Log.d("HeadsetSettings", "updateEffectSelectionPreference(): !isHarmanKardonSupported remove " + effectValues.get(harmanKardonIndex));
                effectTitles.remove(harmanKardonIndex);
                effectValues.remove(harmanKardonIndex);
            }
        }

        // With neither Dolby nor Dirac support the whole list leaves the screen, and no value or
        // setting is written.
        if (!isDolbyEffectSupported && !isTorreraEffectSupported) {
            getPreferenceScreen().removePreference(effectSelection);
            return;
        }

        boolean isHeadSetOn = HeadsetUtils.isWiredHeadsetOn(hostContext);
        boolean isHeadSetOnUse = HeadsetUtils.isUsbHeadsetOn();
        boolean isBtHeadConnected = HeadsetUtils.isBluetoothConnected(hostContext);

        // With no headset of any kind, "none" is not offered. Example: on the speaker with effect
        // "none", the entry is removed and diracManager's effect is switched on.
        if (!isHeadSetOnUse && !isHeadSetOn && !isBtHeadConnected) {
            int lastIndex = effectValues.indexOf("none");
            if (lastIndex >= 0) {
                Log.d("HeadsetSettings", "updateEffectSelectionPreference(): !isConnectHeadSet remove " + effectValues.get(lastIndex));
                effectTitles.remove(lastIndex);
                effectValues.remove(lastIndex);
            }
            if (getEnabledEffect().equals("none")) {
                ((MiSoundUtils) diracManager).setEffectEnable(true);
            }
        }

        // When torrera cannot run over the connected Bluetooth device, the entry is removed and an
        // active torrera is swapped for Dolby, as in onResume and connectionReceiver.
        if (!isTorreraSupported()) {
            int index = effectValues.indexOf("torrera");
            if (index >= 0) {
                Log.d("HeadsetSettings", "updateEffectSelectionPreference(): isNotSupportTorreraEffect  remove " + effectValues.get(index));
                effectTitles.remove(index);
                effectValues.remove(index);
            }
            if (getEnabledEffect().equals("torrera")) {
                ((MiSoundUtils) diracManager).setEffectEnable(false);
                setDolbySafely(true);
            }
        }
        if (isEffectUnsupported()) {
            int dolbyIndex = effectValues.indexOf("dolby");
            if (dolbyIndex >= 0) {
                Log.d("HeadsetSettings", "updateEffectSelectionPreference(): isNotSupportEffect 1 remove " + effectValues.get(dolbyIndex));
                effectTitles.remove(dolbyIndex);
                effectValues.remove(dolbyIndex);
            }
            int torreraIndex = effectValues.indexOf("torrera");
            if (torreraIndex >= 0) {
                Log.d("HeadsetSettings", "updateEffectSelectionPreference(): isNotSupportEffect 2 remove " + effectValues.get(torreraIndex));
                effectTitles.remove(torreraIndex);
                effectValues.remove(torreraIndex);
            }
        }

        String[] titles = new String[effectTitles.size()];
        String[] values = new String[effectValues.size()];
        effectTitles.toArray(titles);
        effectValues.toArray(values);

        effectSelection.setEntries(titles);
        effectSelection.setEntryValues(values);

        // The value comes from getEnabledEffect after any engine changes above, so the list shows
        // what the engines now report.
        String effectValue = getEnabledEffect();
        Log.d("HeadsetSettings", "updateEffectSelectionPreference(): set as " + effectValue);
        effectSelection.setValue(effectValue);
        if (getActivity() == null) {
            Log.d("HeadsetSettings", "updateEffectSelectionPreference: getActivity is null");
            return;
        }
        Settings.Global.putString(getActivity().getContentResolver(), "effect_implementer", effectValue);

    }

    /**
     * Derives the active effect from engine state, not from the list. As side effects it may
     * create and initialize diracManager, and it reads Dolby through getDolbyEffect, which may
     * replace an instance that lost control.
     */
    public String getEnabledEffect() {
        boolean isDolbyOn = AudioUtils.isDolbyDaxSupported() ? isDolbyEnabled() : false;
        if (diracManager == null) {
            diracManager = DiracUtils.newInstance();
            diracManager.initialize();
        }
        boolean isTorreraOn = (diracManager instanceof MiSoundUtils) ? ((MiSoundUtils) diracManager).isEnabled(getActivity()) : false;
        // An unset HarmanKardon flag counts as 1. With the feature enabled and not blocked, a
        // fresh install therefore reports "harmankardon" ahead of Dolby and Dirac.
        boolean isHarmanKardonOn = AudioUtils.isHarmanKardonEnabled() && !HeadsetUtils.isHarmanKardonBlocked(hostContext) &&
                Settings.Global.getInt(getActivity().getContentResolver(), "settings_system_harman_kardon_enable", 1) == 1;
        // Order of precedence: HarmanKardon first, then Dolby alone, then Dirac. When both Dolby
        // and Dirac report on, torrera is returned. When neither is on, or effects are unsupported
        // over Bluetooth, the result is "none".
        String value = "none";
        if (!isEffectUnsupported()) {
            if (isHarmanKardonOn) {
                value = "harmankardon";
            } else if (isDolbyOn && !isTorreraOn) {
                value = "dolby";
            } else if (isDolbyOn || !isTorreraOn) {
                if (isDolbyOn && isTorreraOn) {
                    Log.e("HeadsetSettings", "getEnabledEffect(): both of enabled, force return torrera");
                    value = "torrera";
                }
            } else {
                value = "torrera";
            }
        }
        Log.d("HeadsetSettings", "getEnabledEffect(): " + value);
        return value;
    }

    /**
     * Calls the active-device getter by reflection, using getActiveDevices for an LE audio proxy.
     * Any failure is logged and gives null, including a result that is not a BluetoothDevice.
     */
    public BluetoothDevice getActiveDevice(Object proxy) {
        Method getActiveDevice;
        boolean isLe = proxy instanceof BluetoothLeAudio;
        try {
            Class clazz = proxy.getClass();
            if (isLe) {
                getActiveDevice = clazz.getDeclaredMethod("getActiveDevices");
            } else {
                getActiveDevice = clazz.getDeclaredMethod("getActiveDevice");
            }
            return (BluetoothDevice) getActiveDevice.invoke(proxy);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("HeadsetSettings", "error " + e);
            return null;
        }
    }

    /**
     * Reflective call to getCodecStatus on the given proxy; any failure is logged and gives null.
     */
    public static Object readCodecStatus(Object proxy, BluetoothDevice device) {
        try {
            return proxy.getClass().getDeclaredMethod("getCodecStatus", BluetoothDevice.class).invoke(proxy, device);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("HeadsetSettings", "error " + e);
            return null;
        }
    }

    /**
     * Reflective call to getCodecConfig; any failure is logged and gives null.
     */
    public static Object readCodecConfig(Object codecStatus) {
        try {
            return codecStatus.getClass().getDeclaredMethod("getCodecConfig").invoke(codecStatus);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("HeadsetSettings", "error " + e);
            return null;
        }
    }

    public static int readCodecType(Object codecConfig) {
        try {
            // The codec type is read through its toString and parsed, so any failure, including
            // non-numeric text, gives -1.
            return Integer.parseInt(codecConfig.getClass().getDeclaredMethod("getCodecType").invoke(codecConfig).toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("HeadsetSettings", "error " + e);
            return -1;
        }
    }

    /**
     * Registered in onResume only with both DP audio and Dolby support. A missing plug state extra
     * arrives as -1.
     */
    private BroadcastReceiver hdmiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("android.media.extra.AUDIO_PLUG_STATE", -1);
            Log.d("HeadsetSettings", "onReceive action : " + intent.getAction() + ", state : " + state);
            onHdmiAudioPlugChanged(state);
        }
    };

    /**
     * Each handled event posts a delayed refresh on refreshHandler: 400 ms for a wired plug, 600
     * ms for Bluetooth and LE changes. Quick bursts each post their own refresh, and onPause
     * clears them all.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("HeadsetSettings", "onReceive, action=" + action);
            switch (action) {
                case "android.intent.action.HEADSET_PLUG":
                    Log.d("HeadsetSettings", "onReceive: to refreshEnable");

                    refreshHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshEnabled();
                        }
                    }, 400);
                    break;
                case "android.bluetooth.adapter.action.STATE_CHANGED":
                case "android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED":
                case "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED":

                    Log.d("HeadsetSettings", "onReceive: to refreshEnable");

                    refreshHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // When Bluetooth supports torrera, or torrera is not active, this only
                            // refreshes. Otherwise torrera is swapped for Dolby, except when the
                            // state extra is disconnected.
                            if (AudioUtils.isBluetoothTorreraSupported() || !HeadsetSettingsFragment.this.getEnabledEffect().equals("torrera")) {
                                refreshEnabled();
                                return;
                            }
                            if (intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1) == BluetoothProfile.STATE_DISCONNECTED
                                    && intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1) == BluetoothProfile.STATE_DISCONNECTED) {
                                return;
                            }

                            // In the remaining case an active torrera is switched off and Dolby
                            // on, as in onResume.
                            Log.d("HeadsetSettings", "onReceive: switch effect when bt connected");
                            ((MiSoundUtils) diracManager).setEffectEnable(false);
                            setDolbySafely(true);
                            refreshEnabled();
                        }
                    }, 600);
                    break;
                default:
                    break;
            }

        }
    };

    private void registerAudioControlReceiver() {
        Log.i("HeadsetSettings", "registerLocalReceiver ...");
        // A new receiver object is created on each call; unregisterAudioControlReceiver removes
        // the one last stored.
        this.audioControlReceiver = new AudioControlReceiver();
        IntentFilter filter = new IntentFilter("miui.intent.action.DiracServiceConnected");
        getActivity().registerReceiver(this.audioControlReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    private void unregisterAudioControlReceiver() {
        Log.i("HeadsetSettings", "unregisterLocalReceiver ...");
        if (this.audioControlReceiver != null) {
            getActivity().unregisterReceiver(this.audioControlReceiver);
        }
    }

    /**
     * Allows DiracUtils to initialize, then builds the manager. A failed initialization only logs
     * and clears that flag. Without Dirac support the equalizer and headset type rows are removed
     * instead.
     */
    private void initDirac() {
        DiracUtils.sCanInitialize = true;
        boolean isSupported = DiracUtils.isSupportDirac(getActivity());
        if (isSupported) {
            try {
                this.diracManager = DiracUtils.newInstance();
                this.diracManager.initialize();
            } catch (Exception e) {
                Log.e("HeadsetSettings", "dirac initial failed");
                DiracUtils.sCanInitialize = false;
            }
            // The audio control receiver, and the headset list it refreshes, exist only for a
            // Bluetooth Dirac manager. onDestroy unregisters it under the same test.
            if ((this.diracManager instanceof SongDiracUtils) && DiracUtils.isUsingSongDiracUtils()) {
                this.audioControlConnection = new AudioControlConnection(this.diracManager);
                registerAudioControlReceiver();

            }
            return;
        }
        this.audioEffectCategory.removePreference(equalizerPref);
        this.audioEffectCategory.removePreference(headsetTypeText);

    }

    private IntentFilter hdmiFilter = new IntentFilter("android.media.action.HDMI_AUDIO_PLUG");
    /**
     * Only the connection events are acted on; the profile, equalizer and on/off callbacks are
     * left empty.
     */
    private final MusicDsClient.MusicDsClientListener dolbyCallback = new MusicDsClient.MusicDsClientListener() {
        @Override
        public void onClientConnected() {
            // The service is ready once bound, so the summary is refreshed here.
            dolbyReady = true;
            updateDolbySummary();
        }

        @Override
        public void onClientDisconnected() {
            dolbyReady = false;
        }

        @Override
        public void onProfileSelected(int profile) {
        }

        @Override
        public void onProfileSettingsChanged(int profile) {
        }

        @Override
        public void onEqSettingsChanged(int equalizer, int bandLevel) {
        }

        @Override
        public void onDsOn(boolean on) {
        }

        @Override
        public void onProfileNameChanged(int profile, String name) {
        }
    };
    private List pendingPermissions = new ArrayList();
    private String[] requiredPermissions = {"android.permission.POST_NOTIFICATIONS", "android.permission.BLUETOOTH_CONNECT"};

    /**
     * Requests, in a single call with request code 1002, only the permissions not yet granted.
     * onRequestPermissionsResult only logs the outcome.
     */
    private void requestRequiredPermissions() {
        Log.d("HeadsetSettings", "check permission");
        for (String permission : this.requiredPermissions) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                this.pendingPermissions.add(permission);
            }
        }
        if (!this.pendingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(requireActivity(), (String[]) this.pendingPermissions.toArray(new String[0]), 1002);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("HeadsetSettings", "onRequestPermissionsResult: " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    }

    /**
     * Re-syncs the Dolby switch when the system UI broadcast reports a change. onResume registers
     * it after dolbyEffect exists, and onPause unregisters it before the effect is released.
     */
    public final BroadcastReceiver dolbySwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("miui.intent.action.ACTION_SYSTEM_UI_DOLBY_EFFECT_SWITCH".equals(intent.getAction())) {
                try {
                    dolbyEnabled = dolbyEffect.getDsOn();
                    if (dolbyDaxSwitch != null) {
                        dolbyDaxSwitch.setChecked(dolbyEnabled);
                    }
                    refreshEnabled();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    void updateDolbySummary() {
        // Runs only once the service client is connected and the fragment is resumed, which is why
        // both onResume and onClientConnected call it. A profile matching neither music nor movie
        // leaves the summary unchanged; failures are printed and ignored.
        if (dolbyReady && isResumed()) {
            try {
                Preference dolbySummaryPreference = findPreference("dolby_settings");
                if (!dolbyServiceHelper.getDsOn()) {
                    dolbySummaryPreference.setSummary(R.string.music_dolby_mode_off);
                    return;
                }
                int currentMode = dolbyServiceHelper.getSelectedProfile();
                if (currentMode == dolbyServiceHelper.getProfileMusicValue()) {
                    dolbySummaryPreference.setSummary(R.string.music_dolby_mode_music);
                } else if (currentMode == dolbyServiceHelper.getProfileMovieValue()) {
                    dolbySummaryPreference.setSummary(R.string.music_dolby_mode_movie);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized on the fragment, sharing the lock with the release blocks in onPause and
     * onDestroy. It writes only when the requested state differs and logs any failure.
     */
    synchronized void setDolbySafely(boolean on) {
        Log.d("HeadsetSettings", "setDsOnSafely: enter");
        if (AudioUtils.isDolbyDaxSupported()) {
            DolbyAudioEffect dolbyEffect = getDolbyEffect();
            try {
                if (dolbyEffect.getDsOn() != on) {
                    Log.d("HeadsetSettings", "setDsOnSafely: " + on);
                    dolbyEffect.setDsOn(on);
                }
            } catch (Exception e) {
                Log.e("HeadsetSettings", "setDsOnSafely: failed", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Goes through getDolbyEffect, so it can create a new effect even after onPause released the
     * old one.
     */
    private boolean isDolbyEnabled() {
        return getDolbyEffect().getDsOn();
    }


    /**
     * Returns a usable instance: one that lost control is released and replaced, and a missing one
     * is created. Each new instance is handed to DolbyEffectController.
     */
    private DolbyAudioEffect getDolbyEffect() {
        DolbyAudioEffect dolbyEffect = this.dolbyEffect;
        if (dolbyEffect != null && !dolbyEffect.hasControl()) {
            this.dolbyEffect.release();
            this.dolbyEffect = null;
        }
        if (this.dolbyEffect == null) {
            DolbyAudioEffect createdEffect = new DolbyAudioEffect(0, 0);
            this.dolbyEffect = createdEffect;
            DolbyEffectController.getInstance().setDolbyEffect(createdEffect);
        }
        Log.d("HeadsetSettings", "getEffectiveDolbyAudioInstance : " + this.dolbyEffect);
        return this.dolbyEffect;
    }

}
