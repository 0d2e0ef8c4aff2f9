/*
 * Builds the headset and sound-effect settings screen as a preference fragment.
 * onCreatePreferences inflates the XML, caches each preference by key and probes for a Spatializer
 * by reflection. updateDiacState then sets up the DiracUtils instance, and updatePreference
 * removes whatever the system properties, device name and Utils checks rule out. onResume re-reads
 * state from the DolbyAudioEffect, audio parameters and Settings.Global, registers receivers, and
 * calls refreshEnabled, which enables or disables preferences from the headset connection, HiFi
 * state and DS on/off state. onPreferenceChange applies each toggle and re-runs refreshEnabled.
 * onPause unregisters the receivers and releases the effect objects that onResume recreates.
 */
package com.miui.torrera;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.Spatializer;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.dolby.dax.DolbyAudioEffect;
import com.miui.misound.MusicDsClient;
import com.miui.torrera.util.DolbyEffectController;
import com.miui.torrera.util.SharePreferenceHelper;
import com.miui.torrera.util.ThreadPool;
import com.miui.torrera.util.Utils;
import com.miui.torrera.view.AudioVisualPreference;
import com.miui.player.effect.dirac.DiracUtils;
import com.miui.player.effect.dirac.MiSoundUtils;
import com.miui.player.effect.dirac.SongDiracUtils;

import headset.AudioControlConnection;
import headset.HeadsetKeyMode;
import headset.HeadsetUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import miuix.preference.DropDownPreference;
import miuix.preference.PreferenceFragment;
import miuix.preference.TextPreference;

/**
 * Serves as the single change listener for every preference that gets one. onPreferenceChange
 * dispatches by comparing identity with the cached fields, so a preference must be looked up in
 * onCreatePreferences before its changes can be handled.
 */
public class HeadsetSettings extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    static final String TAG = "HeadsetSettings";

    private static final String KEY_CUSTOMIZED_SOUND = "customized_sound";
    private static final String KEY_DAX_EFFECT_SETTING = "dax_effect_setting";
    private static final String BLUETOOTH_TICPODS_FREE = "Xiaomi Buds 3 Pro";
    public static final String ACTION_BLUETOOTH_ACTIVE_DEVICE_CHANGED = "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED";
    private static final String KEY_HIFI_ENABLE = "hifi_enable";

    private static final String KEY_HIFI_VOLUME = "hifi_volume";

    private static final String KEY_HEADSET_MODE = "headset_mode";
    private static final String KEY_DOLBY_SETTING = "dolby_settings";
    public static final String COMMAND_XIAOMI = "+XIAOMI";
    private static final String KEY_DIRAC_ENABLE = "dirac_enable";

    private static final String KEY_EQUALIZER = "equalizer";
    private static final String KEY_SPATIAL_AUDIO_SWITCH = "spatial_audio_switch";
    private static final String KEY_3D_SURROUND_SWITCH = "effect_3d_surround_switch";
    private static final String KEY_HARMAN_KARDON_ENABLE = "harman_kardon_enable";
    private static final String KEY_SCENARIO_SELECTION = "scenario_selection";
    private static final String KEY_SOUND_ID = "sound_id";
    private static final String KEY_DOLBY_DAX_SWITCH = "dolby_dax_switch";
    private static final String KEY_SPEAKER_SCENARIO_RESUME = "speaker_scenario_resume";
    private static final String DEVICE_J2S = "thyme";
    private static final String DEVICE_CETUS = "cetus";
    /**
     * Scenario value passed to MiSoundUtils.setScenario when the speaker-scenario-resume checkbox
     * is turned on; J2S_HARMAN_SWITCH_ON is passed when it is turned off.
     */
    private static final int J2S_HARMAN_SWITCH_OFF = 60;
    private static final int J2S_HARMAN_SWITCH_ON = 61;

    private static final String KEY_EFFECT_OPTIMIZE_CATEGORY = "audio_effect_optimize";
    private static final String KEY_EFFECT_SETTING_CATEGORY = "effect_setting";

    /**
     * Used both as the key for AudioManager.getParameters and as the left side of the
     * "hifi_mode=true" or "hifi_mode=false" pair sent with setParameters.
     */
    public static final String MODE_HIFI = "hifi_mode";
    /**
     * Forms the "dolby_mode=<boolean>" parameter that fadeSwitchAcdbId sends to AudioManager.
     */
    public static final String DOLBY_AUDIO_ENABLE = "dolby_mode";

    public static final String HEADSET_TYPE = "headset_type";
    public static final String KEY_AUDIOVISUAL_SCREEN_LOCK_ENABLE =
            "audio_visual_screen_lock_enable";
    public static final String KEY_AUDIO_VISUAL_STYLE = "audio_visual_style";
    private static final String KEY_AUDIOVISUAL_WAKE_LOCK = "key_audio_visual_wake_lock";
    /**
     * Settings.Global integer. onPreferenceChange writes 0 or 1, and refreshHarmanEffectEnabled
     * reads it with a default of 2, treating 1 and 2 as enabled.
     */
    public static final String SETTINGS_SYSTEM_HARMAN_KARDON_ENABLE =
            "settings_system_harman_kardon_enable";
    /**
     * Settings.Global integer holding 1 when the speaker-scenario-resume checkbox is on and 0
     * otherwise; it is read only on the DEVICE_J2S device.
     */
    public static final String SETTINGS_SYSTEM_SPEAKER_SCENARIO_VALUE =
            "settings_system_speaker_scenario_value";

    public static final String SPATIAL_AT_DISABLE = "FF01020103020501FF";
    public static final String SPATIAL_AT_ENABLE = "FF01020103020500FF";
    private static final String MUSIC_PACKAGE_NAME = "com.miui.player";
    private static final String EQUALIZER_ACTION = "com.miui.player.DIRAC_EQUALIZER";
    private static final String EQUALIZER_CLASS_NAME = "com.miui.player.phone.ui.DiracEqualizer";
    private static final String ACTION_SYSTEM_UI_HARMAN_EFFECT_SWITCH =
            "miui.intent.action.ACTION_SYSTEM_UI_HARMAN_EFFECT_SWITCH";
    /**
     * Compared with the plug-state extra in updateDolbySettingPreferences; the DAX category stays
     * enabled only while the state equals this value.
     */
    private static final int HDMI_STATE_DISCONNECTED = 0;
    /**
     * Request code for the BLUETOOTH_CONNECT request; onRequestPermissionsResult checks grant
     * results only when the code matches.
     */
    private static final int REQUEST_PERMISSION_GARANTED = 1002;

    /**
     * Compared with Build.VERSION.SDK_INT. S_VERSION_CODE gates the Bluetooth permission request,
     * and T_VERSION_CODE gates the reflective Spatializer lookup.
     */
    private static final int S_VERSION_CODE = 31;
    private static final int T_VERSION_CODE = 32;

    /**
     * True while a background task from fadeSwitchAcdbId is applying the parameter.
     * onPreferenceChange rejects DAX switch changes during that time, and fadeSwitchAcdbId does
     * not start a second task.
     */
    boolean isFadeInFadeOut;

    /**
     * Refreshed by AudioControlServiceConnReceiver only when it is non-null.
     */
    AudioControlConnection mAdapter;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice mCurrDevice;
    /**
     * Set by the connect and disconnect callbacks of mDsListener; refreshDolbySummary does nothing
     * while it is false.
     */
    boolean mDsClientConnected;

    /**
     * Created in updatePreference, recreated in onResume when it is null and in setDsOnSafely when
     * it has lost control, and released and nulled in onPause and onDestroy. Each new instance is
     * handed to DolbyEffectController so that both work on the same object.
     */
    protected DolbyAudioEffect mDolbyAudio = null;

    /**
     * Last DS on/off state seen by this fragment; it is updated in onResume, by the system UI
     * receiver and by the DAX switch handler.
     */
    protected boolean mPreHifiDolbyStatus;
    private CheckBoxPreference m3dSurroundPreference;
    private CheckBoxPreference mAudioVisualLockScreenEnable;
    private CheckBoxPreference mAudioVisualWakeLockEnable;
    private AudioVisualPreference mAudioVisualPreference;

    private CheckBoxPreference mHarmanKardonEnable;
    private DropDownPreference mScenarioSelectionPreference;
    private CheckBoxPreference mSpeakerScenarioResume;

    private DiracUtils mDiracUtil;
    private TextPreference mHeadsetTypeSettingPreference;
    private PreferenceCategory mPreEffectSettingCategory;
    private PreferenceCategory mPreEffectOptimizeCategory;
    /**
     * Captured from mDiracUtil.isEnabled in onResume and reported through HeadsetStatHelper in
     * onDestroy.
     */
    private boolean mIsAudioEffectEnable;
    private CheckBoxPreference mPreHiFiEnable;
    private TextPreference mPreHeadsetMode;
    private Preference mPreCustomizedSound;
    private Preference mPreEqualizer;
    private Preference mPreSoundID;
    private Preference mPreDolbySettings;
    private PreferenceCategory mDaxSettingCategory;
    protected CheckBoxPreference mDaxSwitch;
    private DropDownPreference mDaxProfilePreference;
    private TextPreference mGeqPreference;
    private CheckBoxPreference mSpatialAudioPreference;
    /**
     * Obtained reflectively in onCreatePreferences. Together with mSpatialAudio3_0 it decides
     * whether the spatial audio switch or the 3D surround switch is kept.
     */
    private Spatializer mSpatializer;

    /**
     * True only when the Spatializer was obtained and its immersive audio level is above 0.
     */
    private boolean mSpatialAudio3_0 = false;

    private IntentFilter mHdmiFilter = new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG);
    /**
     * Registered in onResume only when both DP audio and DAX are supported, and unregistered in
     * onPause under the same two conditions. A missing plug-state extra yields -1, which is not
     * the disconnected value, so the DAX category is disabled.
     */
    private BroadcastReceiver mHdmiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1);
            Log.d(TAG, "onReceive action : " + intent.getAction() + ", state : " + state);
            updateDolbySettingPreferences(state);
        }
    };

    /**
     * Registered by registerLocalReceiver for the DiracServiceConnected action when mDiracUtil is
     * a SongDiracUtils in use, and removed in onDestroy under the same check.
     */
    public class AudioControlServiceConnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter != null) {
                Log.i(TAG, "AudioControlServiceConnReceiver,  onReceive() ...");
                mAdapter.refresh();
            }
        }
    }
    /**
     * Registered in onResume only when Dirac is supported and mDiracUtil exists. Only the wired
     * plug, A2DP connection and adapter state actions lead to a refresh.
     */
    private final BroadcastReceiver mHeadSetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive, action=" + action);
            if (Intent.ACTION_HEADSET_PLUG.equals(action)
                    || BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)
                    || BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                Log.d(TAG, "onReceive: to refreshEnable");
                try {
                    // short delay before the preference state is refreshed
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                refreshEnabled();
            }
        }
    };

    /**
     * Keeps this screen in step with effect switches changed from system UI. The receiver is
     * registered in onResume only for the actions the device supports.
     */
    public final BroadcastReceiver mEffectFromSystemUIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_SYSTEM_UI_HARMAN_EFFECT_SWITCH.equals(action)) {
                refreshHarmanEffectEnabled();
            }

            if ("miui.intent.action.ACTION_SYSTEM_UI_DOLBY_EFFECT_SWITCH".equals(action)) {
                // A null mDolbyAudio or mDaxSwitch raises NullPointerException, which is caught
                // and logged, so the switch keeps its previous state.
                try {
                    mPreHifiDolbyStatus = mDolbyAudio.getDsOn();
                    mDaxSwitch.setChecked(mPreHifiDolbyStatus);
                    refreshEnabled();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The preference lookups must come first because updateDiacState and updatePreference
     * configure or remove those fields. updateDiacState must run before updatePreference, which
     * tests whether mDiracUtil is a MiSoundUtils.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.music_headset_settings, rootKey);
        mPreEffectSettingCategory = (PreferenceCategory) findPreference(KEY_EFFECT_SETTING_CATEGORY);
        mPreHeadsetMode = (TextPreference) findPreference(KEY_HEADSET_MODE);
        // These preferences are looked up inside the effect-setting category, so updatePreference
        // must remove them from that category and not from the screen.
        mHarmanKardonEnable = (CheckBoxPreference) mPreEffectSettingCategory.findPreference(KEY_HARMAN_KARDON_ENABLE);

        mScenarioSelectionPreference = (DropDownPreference)mPreEffectSettingCategory.findPreference(KEY_SCENARIO_SELECTION);
        mSpeakerScenarioResume = (CheckBoxPreference) mPreEffectSettingCategory.findPreference(KEY_SPEAKER_SCENARIO_RESUME);

        mAudioVisualLockScreenEnable = (CheckBoxPreference) mPreEffectSettingCategory
                .findPreference(KEY_AUDIOVISUAL_SCREEN_LOCK_ENABLE);
        mAudioVisualPreference = (AudioVisualPreference) mPreEffectSettingCategory
                .findPreference(KEY_AUDIO_VISUAL_STYLE);
        mAudioVisualWakeLockEnable = (CheckBoxPreference) mPreEffectSettingCategory
                .findPreference(KEY_AUDIOVISUAL_WAKE_LOCK);

        mPreEffectOptimizeCategory = (PreferenceCategory) findPreference(KEY_EFFECT_OPTIMIZE_CATEGORY);
        mPreHiFiEnable = (CheckBoxPreference) findPreference(KEY_HIFI_ENABLE);
        mHeadsetTypeSettingPreference = (TextPreference) findPreference(HEADSET_TYPE);

        mPreEqualizer = findPreference(KEY_EQUALIZER);
        mPreSoundID = findPreference(KEY_SOUND_ID);
        mPreDolbySettings = findPreference(KEY_DOLBY_SETTING);
        mPreCustomizedSound = findPreference(KEY_CUSTOMIZED_SOUND);
        mDaxSettingCategory = (PreferenceCategory) findPreference(KEY_DAX_EFFECT_SETTING);
        mDaxSwitch = (CheckBoxPreference) findPreference(KEY_DOLBY_DAX_SWITCH);
        mDaxProfilePreference = (DropDownPreference) findPreference("dax_profile_selection");
        mGeqPreference = (TextPreference) findPreference("dax_gep_entrance");
        mSpatialAudioPreference = (CheckBoxPreference) findPreference(KEY_SPATIAL_AUDIO_SWITCH);
        m3dSurroundPreference = (CheckBoxPreference) findPreference(KEY_3D_SURROUND_SWITCH);

        // Any failure in the reflective lookup is logged and leaves mSpatialAudio3_0 false. This
        // includes a null Spatializer, which makes getImmersiveAudioLevel throw, and the spatial
        // audio switch is then removed later.
        if (Build.VERSION.SDK_INT >= T_VERSION_CODE) {
            AudioManager audioManager = (AudioManager)getActivity().getSystemService(
                    Context.AUDIO_SERVICE);
            if (mSpatializer == null) {
                try {
                    Method method = audioManager.getClass().getDeclaredMethod("getSpatializer");
                    mSpatializer = (Spatializer) method.invoke(audioManager);
                    mSpatialAudio3_0 = (mSpatializer.getImmersiveAudioLevel() > 0);
                } catch (Exception e) {
                    Log.d(TAG, "fail to getSpatiazlier");
                }
            }
        }
        Log.d(TAG, "supports spatial audio 3.0 " + mSpatialAudio3_0);

        updateDiacState();
        updatePreference();

        // The BLUETOOTH_CONNECT runtime permission is requested only on SDK 31 and above.
        if (Build.VERSION.SDK_INT >= S_VERSION_CODE) {
            checkPermissionAndSetListener();
        }
    }

    /**
     * Each feature block either removes its preference or sets its initial value and listener. A
     * category is removed from the screen once pruning leaves it empty, so removals must happen
     * before those emptiness checks.
     */
    private void updatePreference() {
        // The scenario selector is kept only when the sfx.scenario property is set and mDiracUtil
        // is a MiSoundUtils. Its value is the current scenario as a string, which should match an
        // entry in scenario_selector_values.
        if (SystemProperties.getBoolean("ro.vendor.audio.sfx.scenario", false) && mDiracUtil instanceof MiSoundUtils) {
            mScenarioSelectionPreference.setOnPreferenceChangeListener(this);
            int scenario = ((MiSoundUtils)mDiracUtil).getScenario();
            String values[] = getResources().getStringArray(R.array.scenario_selector_values);
            String entries[] = getResources().getStringArray(R.array.scenario_selector_titles);
            mScenarioSelectionPreference.setEntries(entries);
            mScenarioSelectionPreference.setEntryValues(values);
            mScenarioSelectionPreference.setValue(String.valueOf(scenario));
        } else {
            mPreEffectSettingCategory.removePreference(mScenarioSelectionPreference);
        }

        String deviceName = miui.os.Build.DEVICE;
        // The speaker-scenario-resume checkbox exists only on DEVICE_J2S; elsewhere it is removed
        // before the Settings value is read.
        if (!deviceName.equals(DEVICE_J2S)) {
            mPreEffectSettingCategory.removePreference(mSpeakerScenarioResume);
        }  else {
            boolean checked = Settings.Global.getInt(getActivity().getContentResolver(),
                    SETTINGS_SYSTEM_SPEAKER_SCENARIO_VALUE, 0) == 1;
            mSpeakerScenarioResume.setChecked(checked);
            mSpeakerScenarioResume.setOnPreferenceChangeListener(this);
        }

        if (!Utils.isSupportHarmanKardon()) {
            mPreEffectSettingCategory.removePreference(mHarmanKardonEnable);
        } else {
            refreshHarmanEffectEnabled();
            mHarmanKardonEnable.setOnPreferenceChangeListener(this);
        }

        if (!SystemProperties.getBoolean("ro.vendor.audio.sfx.audiovisual", false)) {
            mPreEffectSettingCategory.removePreference(mAudioVisualLockScreenEnable);
            mPreEffectSettingCategory.removePreference(mAudioVisualPreference);
            mPreEffectSettingCategory.removePreference(mAudioVisualWakeLockEnable);
        } else {
            mAudioVisualLockScreenEnable.setOnPreferenceChangeListener(this);
            mAudioVisualWakeLockEnable.setOnPreferenceChangeListener(this);
        }

        // When DAX is supported, the scenario selector is removed even if it was kept above.
        // setDsOnSafely receives the state just read, so it changes nothing unless the instance
        // lacked control and was replaced, in which case the new instance gets that same state.
        if (Utils.isSupportDolbyDax()) {
            mPreEffectSettingCategory.removePreference(mScenarioSelectionPreference);
            mPreEffectOptimizeCategory.setTitle(getResources().getString(R.string.torrera_effect_setting));
            mDolbyAudio = new DolbyAudioEffect(0, 0);
            DolbyEffectController.getInstance().setDolbyAudioEffect(mDolbyAudio);
            mDaxSwitch.setOnPreferenceChangeListener(this);
            mDaxProfilePreference.setEntries(R.array.dax_profile_titles);
            mDaxProfilePreference.setEntryValues(R.array.dax_profile_values);
            int profile = mDolbyAudio.getProfile();
            mDaxProfilePreference.setValue(String.valueOf(profile));
            mDaxProfilePreference.setOnPreferenceChangeListener(this);
            boolean dsOn = mDolbyAudio.getDsOn();
            setDsOnSafely(dsOn);
            mDaxSwitch.setChecked(dsOn);
        } else {
            getPreferenceScreen().removePreference(mDaxSettingCategory);
        }
        // Must follow every removal from the effect-setting category above, so that an emptied
        // category does not stay as a bare header.
        if (mPreEffectSettingCategory.getPreferenceCount() == 0) {
            getPreferenceScreen().removePreference(mPreEffectSettingCategory);
        }

        // The HiFi title is swapped only for the two device names checked here.
        if (DiracUtils.isSupportHiFi()) {
            mPreHiFiEnable.setOnPreferenceChangeListener(this);
            if (deviceName.equals("scorpio") || deviceName.equals("lithium")) {
                mPreHiFiEnable.setTitle(R.string.music_hd_title);
            }
        } else {
            mPreEffectOptimizeCategory.removePreference(mPreHiFiEnable);
        }
        // The DS client is bound only when supportDolby holds, and onDestroy unbinds it under the
        // same check.
        if (supportDolby()) {
            mDsClient = MusicDsClient.newInstance();
            mDsClient.setEventListener(mDsListener);
            mDsClient.bindDsService(getActivity());
        } else {
            Log.i(TAG, "remove dolby preference success="
                    + mPreEffectOptimizeCategory.removePreference(mPreDolbySettings));
        }

        if (!Utils.isSupportPersonalSound(getActivity())) {
            Log.i(TAG, "remove mPreCustomizedSound preference success="
                    + mPreEffectOptimizeCategory.removePreference(mPreCustomizedSound));
        }

        // Only one of the spatial audio and 3D surround switches is meant to stay. When spatial
        // audio 3.0 is available, the 3D surround switch is removed here; the block below can
        // attempt the removal again, and that call then just returns false.
        if (mSpatialAudio3_0 && mSpatializer != null) {
            mSpatialAudioPreference.setChecked(Settings.Global.getInt(getActivity().getContentResolver(),
                    "spatial_audio_feature_enable", 0) == 1);
            mSpatialAudioPreference.setOnPreferenceChangeListener(this);
            Log.i(TAG, "remove m3dSurroundPreference preference success="
                    + mPreEffectOptimizeCategory.removePreference(m3dSurroundPreference));
        } else {
            Log.i(TAG, "remove mSpatialAudioPreference preference success="
                    + mPreEffectOptimizeCategory.removePreference(mSpatialAudioPreference));
        }

        if (!Utils.isSupport3dSurround()) {
            Log.i(TAG, "remove m3dSurroundPreference preference success="
                    + mPreEffectOptimizeCategory.removePreference(m3dSurroundPreference));
        } else {
            m3dSurroundPreference.setOnPreferenceChangeListener(this);
            // The summary is formatted with the double 5.1 as its argument.
            m3dSurroundPreference.setSummary(String.format(getActivity().getApplicationContext().getResources().getString(
                    R.string.effect_virtual_surround_summary), 5.1));
        }

        // SoundID and customized sound exclude each other: SoundID support removes the
        // customized-sound entry, and lack of it removes the SoundID entry.
        if (!Utils.isSoundIDSupport()) {
            Log.i(TAG, "updatePreference: remove mPreSoundID preference success="
                    + mPreEffectOptimizeCategory.removePreference(mPreSoundID));
        } else {
            Log.i(TAG,"updatePreference: remove mPreCustomizedSound preference success="
                    + mPreEffectOptimizeCategory.removePreference(mPreCustomizedSound));
        }

        // Runs after every removal from the optimize category, including the ones made earlier in
        // updateDiacState, so the category disappears only when nothing is left in it.
        if (mPreEffectOptimizeCategory.getPreferenceCount() == 0) {
            getPreferenceScreen().removePreference(mPreEffectOptimizeCategory);
        }
    }

    /**
     * An unset value reads as 2 and therefore as enabled; 0 or any other value reads as disabled.
     * On DEVICE_J2S and DEVICE_CETUS the checkbox is always shown checked, yet the scenario
     * selector still follows the stored value, so a stored 0 leaves it disabled.
     */
    private void refreshHarmanEffectEnabled() {
        String deviceName = miui.os.Build.DEVICE;
        int mode = Settings.Global.getInt(getActivity().getContentResolver(),
                SETTINGS_SYSTEM_HARMAN_KARDON_ENABLE, 2);
        boolean enable = false;
        if (mode == 1 || mode == 2) {
            enable = true;
        }
        if (deviceName.equals(DEVICE_J2S) || deviceName.equals(DEVICE_CETUS)) {
            mHarmanKardonEnable.setChecked(true);
        } else {
            mHarmanKardonEnable.setChecked(enable);
        }
        mScenarioSelectionPreference.setEnabled(enable);
    }

    /**
     * Sets DiracUtils.sCanInitialize before trying and clears it if newInstance or initialize
     * throws. If initialize fails, mDiracUtil keeps the created instance. Without Dirac support,
     * the equalizer and headset-type entries are removed from the optimize category.
     */
    private void updateDiacState() {
        DiracUtils.sCanInitialize = true;
        if (DiracUtils.isSupportDirac(getActivity())) {
            try {
                mDiracUtil = DiracUtils.newInstance();
                mDiracUtil.initialize();
            } catch (Exception e) {
                Log.e(TAG, "dirac initial failed");
                DiracUtils.sCanInitialize = false;
            }

            if (mDiracUtil != null && mDiracUtil instanceof SongDiracUtils
                && DiracUtils.isUsingSongDiracUtils()) {
                registerLocalReceiver();
            }

        } else {
            mPreEffectOptimizeCategory.removePreference(mPreEqualizer);
            mPreEffectOptimizeCategory.removePreference(mHeadsetTypeSettingPreference);
        }
    }

    /**
     * Asks for BLUETOOTH_CONNECT only when it is not already granted. An IllegalStateException
     * from requireContext or requireActivity, which happens when the fragment is not attached, is
     * logged and the request is skipped.
     */
    private void checkPermissionAndSetListener() {
        try {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(requireActivity(),
                        new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_PERMISSION_GARANTED);
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "checkPermissionAndSetListener: IllegalStateException " + e.getMessage());
        }
    }

    /**
     * Only logs the result; a denial leaves every preference as it is.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_GARANTED) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG,  "onRequestPermissionsResult: this activity has not permission of BLUETOOTH_CONNECT");
            }
        } else {
            Log.e(TAG,  "onRequestPermissionsResult: requestCode " + requestCode);
        }
    }

    /**
     * Each receiver registered here is unregistered in onPause under the same conditions, so the
     * conditions must stay in step. The DolbyAudioEffect and the Dirac instance are rebuilt here
     * because onPause released them.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Utils.isSupportDolbyDax()) {
            SharePreferenceHelper shareHelper = SharePreferenceHelper.instance(getContext());
            int selected = shareHelper.getSelectGeqId();
            String[] list = getResources().getStringArray(R.array.dax_geq_select_text);
            // The stored GEQ id indexes dax_geq_select_text directly, so it must lie within that
            // array's bounds.
            String sumary = list[selected];
            mGeqPreference.setText(sumary);
            if (mDolbyAudio == null) {
                mDolbyAudio = new DolbyAudioEffect(0, 0);
                DolbyEffectController.getInstance().setDolbyAudioEffect(mDolbyAudio);
                if (!mDolbyAudio.hasControl()) {
                    Log.w(TAG, "Dolby audio effect is out of control");
                }
            }
            boolean isDsOn = mDolbyAudio.getDsOn();
            setDsOnSafely(isDsOn);
            mDaxSwitch.setChecked(isDsOn);
            mPreHifiDolbyStatus = isDsOn;
            if (Utils.isDpAudioSupported()) {
                getActivity().registerReceiver(mHdmiReceiver, mHdmiFilter);
            }
        }
        if (DiracUtils.isSupportDirac(getActivity()) && mDiracUtil != null) {
            // Re-initializes because onPause called release on this instance.
            mDiracUtil.initialize();
            mIsAudioEffectEnable = mDiracUtil.isEnabled(getActivity());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.addAction(ACTION_BLUETOOTH_ACTIVE_DEVICE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            getActivity().registerReceiver(mHeadSetReceiver, intentFilter);
        }

        if (DiracUtils.isSupportHiFi()) {
            // The HiFi checkbox is refreshed before refreshEnabled because refreshEnabled reads
            // mPreHiFiEnable.isChecked.
            refreshHiFi();
        }
        refreshEnabled();

        if (Utils.isSupportHarmanKardon() || Utils.isSupportDolbyDax()) {
            IntentFilter intentFilter = new IntentFilter();
            if (Utils.isSupportHarmanKardon()) {
                intentFilter.addAction(ACTION_SYSTEM_UI_HARMAN_EFFECT_SWITCH);
            }
            if (Utils.isSupportDolbyDax()) {
                intentFilter.addAction("miui.intent.action.ACTION_SYSTEM_UI_DOLBY_EFFECT_SWITCH");
            }
            getActivity().registerReceiver(mEffectFromSystemUIReceiver, intentFilter);
        }
        if (supportDolby()) {
            refreshDolbySummary();
        }

        // Any mode other than "volume", including null, shows the music text.
        if ("volume".equals(HeadsetKeyMode.getMode())) {
            mPreHeadsetMode.setText(R.string.music_headset_mode_volume);
        } else {
            mPreHeadsetMode.setText(R.string.music_headset_mode_music);
        }
        if (Settings.Global.getInt(getActivity().getContentResolver(),
                "settings_system_is_headset_improve_sound", 0) == 1) {
            mHeadsetTypeSettingPreference.setText(R.string.music_headset_is_open);
        } else {
            mHeadsetTypeSettingPreference.setText(R.string.music_headset_not_open);
        }

        // The lock-screen setting also gates the style and wake-lock preferences, so those two are
        // disabled whenever it is off.
        boolean isAudioVisualLockScreenEnable = Settings.Global.getInt(getActivity().getContentResolver(),
                "audio_visual_screen_lock_on", 0) == 1;
        mAudioVisualLockScreenEnable.setChecked(isAudioVisualLockScreenEnable);
        mAudioVisualPreference.setEnabled(isAudioVisualLockScreenEnable);

        boolean isAudioVisualWakeLockEnable = Settings.Global.getInt(getActivity().getContentResolver(),
                "audio_visual_wake_lock", 0) == 1;
        mAudioVisualWakeLockEnable.setChecked(isAudioVisualWakeLockEnable);
        mAudioVisualWakeLockEnable.setEnabled(isAudioVisualLockScreenEnable);

        // The scene id selects an entry of audio_visual_img_raw; getResourceId returns 0 when that
        // entry has no resource, and the TypedArray is recycled after the lookup.
        int audioVisualSceneId = Settings.Global.getInt(getActivity().getContentResolver(),
                "settings_system_audiovisual_scene_id", 0);
        TypedArray typedArray = getContext().getResources().obtainTypedArray(R.array.audio_visual_img_raw);
        mAudioVisualPreference.setIconResId(typedArray.getResourceId(audioVisualSceneId,0));
        typedArray.recycle();
        // The spatial audio switch reads a Settings.Global flag, while the 3D surround switch
        // reads the persist system property.
        if (mSpatialAudio3_0 && mSpatializer != null) {
            mSpatialAudioPreference.setChecked(Settings.Global.getInt(getActivity().getContentResolver(),
                    "spatial_audio_feature_enable", 0) == 1);
        } else {
            boolean spatial_enable = SystemProperties.getBoolean("persist.vendor.audio.3dsurround.enable", false);
            m3dSurroundPreference.setChecked(spatial_enable);
        }
    }

    /**
     * mDolbyAudio is released inside synchronized(this), the same monitor that setDsOnSafely
     * holds, so a fade task running on ThreadPool cannot use the instance while it is being
     * released.
     */
    @Override
    public void onPause() {
        if (DiracUtils.isSupportDirac(getActivity()) && mDiracUtil != null) {
            getActivity().unregisterReceiver(mHeadSetReceiver);
            mDiracUtil.release();
        }

        if (Utils.isSupportHarmanKardon() || Utils.isSupportDolbyDax()) {
            getActivity().unregisterReceiver(mEffectFromSystemUIReceiver);
        }
        super.onPause();
        synchronized (this) {
            if (Utils.isSupportDolbyDax() && mDolbyAudio != null) {
                mDolbyAudio.release();
                mDolbyAudio = null;
            }
        }
        if (Utils.isDpAudioSupported() && Utils.isSupportDolbyDax()) {
            getActivity().unregisterReceiver(mHdmiReceiver);
        }
    }

    /**
     * mDolbyAudio is normally already null here after onPause, so its release only runs when
     * onPause did not clear it.
     */
    @Override
    public void onDestroy() {
        if (supportDolby()) {
            mDsClient.unBindDsService(getActivity());
        }
        if (DiracUtils.isSupportDirac(getActivity())) {
            HeadsetStatHelper.countAudioEffectSwitchState(mIsAudioEffectEnable);
            if (mDiracUtil != null && mDiracUtil instanceof SongDiracUtils
            && DiracUtils.isUsingSongDiracUtils()) {
                unregisterLocalReceiver();
            }
        }

        if (Utils.isSupportDolbyDax() && mDolbyAudio != null) {
            mDolbyAudio.release();
            mDolbyAudio = null;
        }
        super.onDestroy();
    }

    /**
     * Support is decided only by the device name "aries"; the check is evaluated and logged on
     * every call.
     */
    private boolean supportDolby() {
        boolean support =  miui.os.Build.DEVICE.equals("aries");

        Log.i(TAG, "supportDolby=" + support);
        return support;
    }

    /**
     * Assigned only when supportDolby holds, so every use must sit behind that same check.
     */
    private MusicDsClient mDsClient;

    /**
     * Reports false when HiFi is unsupported. Otherwise it reads the hifi_mode parameter, where a
     * null reply counts as off, and returns true when the reply does not contain "false"; for
     * example "hifi_mode=true" gives true and "hifi_mode=false" gives false.
     */
    private boolean getHiFiState() {
        if (!DiracUtils.isSupportHiFi()) {
            return false;
        }
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        String para = audioManager.getParameters(MODE_HIFI);
        if (para == null) {
            para = "default_hifi_mode=false";
        }

        Log.d(TAG, "HIFI mode get: " + para);
        return !para.contains("false");
    }

    private void refreshHiFi() {
        boolean isHifiOn = getHiFiState();
        mPreHiFiEnable.setChecked(isHifiOn);
    }

    /**
     * The three keys handled here return true to consume the click. Calibration opens only when a
     * wired, USB or Bluetooth headset is present; otherwise a toast is shown.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        final Context context = getActivity().getApplicationContext();
        if ("calibrate".equals(preference.getKey())) {
            if (!HeadsetUtils.isWiredHeadsetOn(context)
                && !HeadsetUtils.isUsbHeadsetOn()
                && !HeadsetUtils.isBluetoothHeadsetConnected()) {
                Toast.makeText(context, R.string.music_headset_no_contected,
                        Toast.LENGTH_SHORT).show();
            } else {
                startActivity(new Intent(context, HeadsetCalibrateActivity.class));
            }
            return true;
        } else if(KEY_CUSTOMIZED_SOUND.equals(preference.getKey())){
            startActivity(new Intent(context, CustomizedSoundActivity.class));
            return true;
        } else if (KEY_AUDIO_VISUAL_STYLE.equals(preference.getKey())) {
            startActivity(new Intent(context, AudioVisualPreviewActivity.class));
            return true;
        }

        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Returns true to accept the new value in every case except a DAX switch change during a fade,
     * which returns false so the checkbox keeps its old state.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (mScenarioSelectionPreference == preference) {
            Log.d(TAG, "value is " + newValue);
            // The selector's value is a string and is parsed as an integer before it is applied; a
            // non-MiSoundUtils instance ignores it.
            if (mDiracUtil instanceof MiSoundUtils) {
                ((MiSoundUtils)mDiracUtil).setScenario(Integer.parseInt((String)newValue));
            }
            return true;
        }
        Context activity = getActivity();

        if (preference == mAudioVisualLockScreenEnable) {
            boolean isAudioVisualLockScreenEnable = ((Boolean) newValue).booleanValue();
            try {
                Settings.Global.putInt(getActivity().getContentResolver(),
                        "audio_visual_screen_lock_on", isAudioVisualLockScreenEnable ? 1 : 0);
            } catch (NumberFormatException e) {
                Log.e(TAG, "could not persist audio visual screen lock display settings", e);
            }
            mAudioVisualPreference.setEnabled(isAudioVisualLockScreenEnable);
            mAudioVisualWakeLockEnable.setEnabled(isAudioVisualLockScreenEnable);
        } else if (preference == mAudioVisualWakeLockEnable) {
            boolean isAudioVisualWakeLockEnable = ((Boolean) newValue).booleanValue();
            try {
                Settings.Global.putInt(getActivity().getContentResolver(),
                        "audio_visual_wake_lock", isAudioVisualWakeLockEnable ? 1 : 0);
            } catch (NumberFormatException e) {
                Log.e(TAG, "could not persist audio visual wake lock setting", e);
            }
        } else if (preference == mPreHiFiEnable) {
            // Sets the hifi_mode parameter and the Dirac HiFi mode, and when turning HiFi off also
            // clears hifi_volume and caps the music volume. It then broadcasts a toggleHiFi
            // command to the player. refreshHiFi re-reads the parameter, so the checkbox shows
            // what the audio system reports rather than the requested value.
            boolean hifiState = (Boolean) newValue;
            int hifiIntValue = hifiState ? 1 : 0;
            String para = MODE_HIFI + "=" + hifiState;
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(
                    Context.AUDIO_SERVICE);
            audioManager.setParameters(para);
            mDiracUtil.setHifiMode(hifiIntValue);
            if (hifiIntValue == 0) {
                audioManager.setParameters(KEY_HIFI_VOLUME + "=0");

                int maxVolume = 1 * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int preVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // For example a stream maximum of 15 gives floor(15 / 1.5) = 10, and a louder
                // volume is lowered to it.
                maxVolume = (int) Math.floor(maxVolume / 1.5f);
                Log.i(TAG, "get non-hifi volume: " + String.valueOf(preVolume) + ", max:" + String.valueOf(maxVolume));

                if (preVolume > maxVolume) {
                    Log.i(TAG, "set non-hifi volume: " + String.valueOf(maxVolume));
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
                }
            }
            Intent intent = new Intent();
            intent.setAction("com.miui.player.musicservicecommand");
            intent.putExtra("command", "toggleHiFi");
            intent.putExtra("hifi_state", para);
            activity.sendBroadcast(intent);
            refreshHiFi();
            refreshEnabled();
            Log.i(TAG, "HIFI mode change: " + para);

        } else if (preference == mHarmanKardonEnable) {
            // Relies on mDiracUtil being a MiSoundUtils. Turning the effect off applies the fixed
            // scenario 6, and turning it on re-applies the scenario that getScenario returns.
            boolean checked  = (Boolean) newValue;
            int value = checked ? 1 : 0;
            Settings.Global.putInt(getActivity().getContentResolver(),
                    SETTINGS_SYSTEM_HARMAN_KARDON_ENABLE, value);
            mScenarioSelectionPreference.setEnabled(checked);
            if (value == 0) {
                ((MiSoundUtils)mDiracUtil).setScenario(6);
            } else {
                ((MiSoundUtils)mDiracUtil).setScenario(((MiSoundUtils)mDiracUtil).getScenario());
            }
        } else if (preference == mDaxSwitch) {
            boolean isChecked = (Boolean) newValue;
            if (isFadeInFadeOut) {
                return false;
            }
            // The effect in mDiracUtil ends up disabled while DS is on and enabled while it is
            // off: it is enabled first, then disabled again only when the switch is checked.
            Log.d(TAG, "set torrera status: " + !isChecked);
            ((MiSoundUtils)mDiracUtil).setEffectEnable(true);
            if (isChecked) {
                ((MiSoundUtils)mDiracUtil).setEffectEnable(false);

            }
            setDsOnSafely(isChecked);
            mPreHifiDolbyStatus = isChecked;
            if (Utils.isSupportFadeSwitch()) {
                fadeSwitchAcdbId(isChecked);
            }
            // Turning DS on while HiFi is checked also forces hifi_mode to false and refreshes the
            // HiFi checkbox.
            if (isChecked && DiracUtils.isSupportHiFi()) {
                if (mPreHiFiEnable.isChecked()) {
                    AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setParameters(MODE_HIFI + "=false");
                    refreshHiFi();
                }
            }
            refreshEnabled();
        } else if (preference == mDaxProfilePreference) {
            DolbyEffectController.getInstance().setProfile((String) newValue);
        } else if (preference == mSpatialAudioPreference) {
            // The Boolean is passed to setEnabled through reflection, and failures are only
            // logged. Nothing is written to Settings here; onResume reads the switch state back
            // from spatial_audio_feature_enable.
            if (mSpatializer != null) {
                Class<?> clazz = mSpatializer.getClass();
                try {
                    Log.d(TAG, "onPreferenceChange: T to set spatial audio  value: " + newValue);
                    Method methodSetEnable = clazz.getDeclaredMethod("setEnabled", boolean.class);
                    methodSetEnable.invoke(mSpatializer, newValue);
                } catch (Exception e) {
                    Log.d(TAG, "onPreferenceChange: T set spatial audio failed: " + e);
                }
            }
        } else if (preference == m3dSurroundPreference) {
            Log.d(TAG, "set3DSurroundEnable: " + newValue);
            boolean enable = (Boolean) newValue;
            if (mDiracUtil instanceof MiSoundUtils) {
                ((MiSoundUtils)mDiracUtil).set3DSurroundEnable(enable);
            }
            // Other components learn the new state from this broadcast, which carries it as the
            // boolean extra "state".
            Intent intent = new Intent();
            intent.setAction("com.miui.torrera.ACTION_3D_SURROUND_STATE_CHANGED");
            intent.putExtra("state", enable);
            Context context = getActivity().getApplicationContext();
            context.sendBroadcast(intent);
        } else if (preference == mSpeakerScenarioResume) {
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(
                    Context.AUDIO_SERVICE);

            // Checked stores 1, applies J2S_HARMAN_SWITCH_OFF and sets old_volume_curve to true.
            // Unchecked stores 0, applies J2S_HARMAN_SWITCH_ON and sets old_volume_curve to false.
            // Both paths rely on mDiracUtil being a MiSoundUtils.
            int checked = (Boolean) newValue ? 1 : 0;
            Settings.Global.putInt(getActivity().getContentResolver(),
                    SETTINGS_SYSTEM_SPEAKER_SCENARIO_VALUE, checked);
            if (checked != 0) {
                Log.d(TAG, "onPreferenceChange: switch origin speaker effect");
                ((MiSoundUtils)mDiracUtil).setScenario(J2S_HARMAN_SWITCH_OFF);
                audioManager.setParameters("old_volume_curve"
                        + "=" + "true");
            } else {
                Log.d(TAG, "onPreferenceChange: switch dxo speaker effect");
                ((MiSoundUtils)mDiracUtil).setScenario(J2S_HARMAN_SWITCH_ON);

                audioManager.setParameters("old_volume_curve"
                        + "=" + "false");
            }
        }
        return true;
    }

    /**
     * While music is playing and no fade is running, the parameter and the DS state are applied on
     * a ThreadPool thread, with isFadeInFadeOut raised until that finishes. Otherwise only the
     * parameter is set, on the calling thread. The caller has already called setDsOnSafely, so the
     * background call changes DS only when the effect instance was replaced in between.
     */
    private void fadeSwitchAcdbId(boolean val) {
        final AudioManager am =
                (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        final String param = DOLBY_AUDIO_ENABLE + "=" + val;
        if (!isFadeInFadeOut && am.isMusicActive()) {
            isFadeInFadeOut = true;
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    am.setParameters(param);
                    setDsOnSafely(val);
                    isFadeInFadeOut = false;
                }
            });
        } else {
            am.setParameters(param);
        }
    }

    /**
     * Synchronized with the release in onPause. An instance that has lost control is released,
     * replaced and handed to DolbyEffectController again. setDsOn is called only when the current
     * state differs, an UnsupportedOperationException is logged, and a null mDolbyAudio makes the
     * call do nothing.
     */
    synchronized void setDsOnSafely(boolean val) {
        Log.d(TAG,  "setDsOnSafely: enter");
        if (mDolbyAudio != null && !mDolbyAudio.hasControl()) {
            mDolbyAudio.release();
            mDolbyAudio = new DolbyAudioEffect(0, 0);
            DolbyEffectController.getInstance().setDolbyAudioEffect(mDolbyAudio);
        }
        try {
            if (mDolbyAudio != null && mDolbyAudio.getDsOn() != val) {
                Log.d(TAG,  "setDsOnSafely: " + val);
                mDolbyAudio.setDsOn(val);
            }
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads ten settings from mDolbyAudio and logs them in one line, so mDolbyAudio must be
     * non-null when this runs.
     */
    private void dumpDolbyAudio() {
        int profile = mDolbyAudio.getProfile();
        boolean dialogEnhancerEnabled = mDolbyAudio.getDialogEnhancerEnabled();
        int dialogEnhancerAmount = mDolbyAudio.getDialogEnhancerAmount();
        int[] geqBandGains = mDolbyAudio.getGeqBandGains();
        int ieqPreset = mDolbyAudio.getIeqPreset();
        boolean bassEnhancerEnabled = mDolbyAudio.getBassEnhancerEnabled();
        boolean reverbReductionEnabled = mDolbyAudio.getReverbReductionEnabled();
        int reverbReductionAmount = mDolbyAudio.getReverbReductionAmount();
        boolean volumeLevelerEnabled = mDolbyAudio.getVolumeLevelerEnabled();
        int volumeLevelerAmount = mDolbyAudio.getVolumeLevelerAmount();
        Log.d("ZUZI", String.format("dumpDolbyAudio: profile: %d,dialogEnhancerEnabled %b,dialogEnhancerAmount %d,geqBandGains %s,ieqPreset %d,"
        + "bassEnhancerEnabled: %b,reverbReductionEnabled %b,reverbReductionAmount %d,volumeLevelerEnabled %b,volumeLevelerAmount %d",
                profile,dialogEnhancerEnabled,dialogEnhancerAmount,Arrays.toString(geqBandGains),ieqPreset,bassEnhancerEnabled,reverbReductionEnabled,
                reverbReductionAmount,volumeLevelerEnabled,volumeLevelerAmount));
    }

    /**
     * Returns true when at least one activity matches with MATCH_DEFAULT_ONLY; a null or empty
     * result list gives false.
     */
    private boolean isIntentValid(Context context, Intent intent) {
        List<ResolveInfo> resolveInfoList =
                context.getPackageManager().queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfoList != null && !resolveInfoList.isEmpty();
    }

    /**
     * Recomputes enabled states from the current headset connection and effect state. Later blocks
     * overwrite what earlier ones set for the scenario selector and the Harman checkbox, so their
     * order decides the final state. When DAX and HiFi are both supported, mDolbyAudio must be
     * non-null here.
     */
    protected void refreshEnabled() {
        Context context = getActivity().getApplicationContext();
        boolean isHeadSetOn = HeadsetUtils.isWiredHeadsetOn(context);
        boolean isUsbHeadSet = HeadsetUtils.isUsbHeadsetOn();
        boolean isBluetoothSetOn = HeadsetUtils.isBluetoothHeadsetConnected(context);
        boolean supportHiFi = DiracUtils.isSupportHiFi();
        boolean supportDolbyDax = Utils.isSupportDolbyDax();
        Log.i(TAG,String.format("refreshEnabled: isHeadSetOn %s, isUsbHeadSet %s, isBluetoothSetOn %s, supportHiFi %s, supportDolbyDax %s ",
                isHeadSetOn,isUsbHeadSet,isBluetoothSetOn,supportHiFi,supportDolbyDax));
        boolean isHiFiChecked = false;
        if (supportHiFi) {
            // HiFi can be enabled only for a wired, non-USB headset, and with DAX also only while
            // DS is off. The DAX switch is disabled while HiFi is in effect; for example, a wired
            // headset with HiFi checked disables the DAX switch.
            boolean isHiFiEnable = isHeadSetOn && !isUsbHeadSet;
            isHiFiChecked = isHiFiEnable && mPreHiFiEnable.isChecked();
            if (supportDolbyDax) {
                isHiFiEnable = isHiFiEnable && !mDolbyAudio.getDsOn();
                 mDaxSwitch.setEnabled(!isHiFiChecked);
            }
            mPreHiFiEnable.setEnabled(isHiFiEnable);
        }

        if (DiracUtils.isSupportDirac(context)) {
            boolean supportTypeC = DiracUtils.isSupportTypeC();
            boolean supportBTDirac = Utils.isSupportBluetoothEffect();
            boolean supportBTCResUpdate = Utils.isSupportBluetoothCustSoundEffect();
            boolean effectEnable = false;

            // HiFi on without a USB headset turns both flags off. Otherwise a wired headset, a USB
            // headset with Type-C support, or a Bluetooth headset with Bluetooth effect support
            // turns them on. The resource flag also needs custom sound support over Bluetooth, so
            // a Bluetooth headset without it enables the equalizer but disables customized sound
            // and SoundID.
            if (!isUsbHeadSet && getHiFiState()) {
                effectEnable = false;
            } else if (isHeadSetOn || (isUsbHeadSet && supportTypeC)
                    || (isBluetoothSetOn && supportBTDirac)) {
                effectEnable = true;
            }

            boolean effectResEnable = false;
            if (!isUsbHeadSet && getHiFiState()) {
                effectResEnable = false;
            } else if (isHeadSetOn || (isUsbHeadSet && supportTypeC)
                    || (isBluetoothSetOn && supportBTDirac && supportBTCResUpdate)) {
                effectResEnable = true;
            }
            // These switches are set before the DS check below, so their enabled state does not
            // depend on DS being off.
            if (Utils.isSupport3dSurround() && Utils.isHeadphoneSupportOnly()) {
                m3dSurroundPreference.setEnabled(effectEnable);
            }
            if (mSpatialAudio3_0) {
                mSpatialAudioPreference.setEnabled(effectEnable);
            }

            // While DS is on, the Dirac-side entries below are disabled whatever headset is
            // connected.
            if (supportDolbyDax && mDolbyAudio != null) {
                boolean dolbyDsOff = !mDolbyAudio.getDsOn();
                effectEnable = effectEnable && dolbyDsOff;
                effectResEnable = effectResEnable && dolbyDsOff;
            }
            mPreEqualizer.setEnabled(effectEnable);
            // With an independent equalizer, the equalizer also needs the improve-sound setting to
            // be 1.
            if (Utils.isSupportIndependentEqualizer()) {
                boolean isImproveEnable = Settings.Global.getInt(getActivity().getContentResolver(),
                            "settings_system_is_headset_improve_sound", 0) == 1;
                mPreEqualizer.setEnabled(effectEnable && isImproveEnable);
            }
            mHeadsetTypeSettingPreference.setEnabled(effectEnable);
            mPreCustomizedSound.setEnabled(effectResEnable);
            mPreSoundID.setEnabled(effectResEnable);
            // From here isHeadSetOn means any wired, USB or Bluetooth headset. The Harman checkbox
            // is enabled only with no headset, and is always disabled on DEVICE_J2S and
            // DEVICE_CETUS.
            isHeadSetOn = isUsbHeadSet || isHeadSetOn || isBluetoothSetOn;
            String deviceName = miui.os.Build.DEVICE;
            if (deviceName.equals(DEVICE_J2S) || deviceName.equals(DEVICE_CETUS)) {
                mHarmanKardonEnable.setEnabled(false);
            } else {
                mHarmanKardonEnable.setEnabled(!isHeadSetOn);
            }
            if (deviceName.equals(DEVICE_J2S)) {
                mSpeakerScenarioResume.setEnabled(!isHeadSetOn);
            }
            // Headphone-only devices disable the selector first, and any connected headset then
            // enables it again. With no headset and Harman support, refreshHarmanEffectEnabled
            // sets it from the stored mode.
            if (Utils.isScenarioHeadphoneOnly()) {
                mScenarioSelectionPreference.setEnabled(false);
            }
            if (isHeadSetOn) {
                mScenarioSelectionPreference.setEnabled(true);
            } else if (Utils.isSupportHarmanKardon()) {
                refreshHarmanEffectEnabled();
            }
        }

        // When HiFi is supported this block runs last and overrides the states above. For example,
        // with no headset and a stored Harman mode of 0 the selector is disabled above, but
        // isHiFiChecked is false without a headset, so it is enabled again here.
        if (supportHiFi) {
            mScenarioSelectionPreference.setEnabled(!isHiFiChecked);
            String deviceName = miui.os.Build.DEVICE;
            if (deviceName.equals(DEVICE_J2S) || deviceName.equals(DEVICE_CETUS)) {
                mHarmanKardonEnable.setEnabled(false);
            } else {
                mHarmanKardonEnable.setEnabled(!isHiFiChecked);
            }
        }

        // A USB headset on a device without Type-C effect support shows the unsupported summary on
        // both the equalizer and the HiFi entries.
        if (isUsbHeadSet && !DiracUtils.isSupportTypeC()) {
            mPreEqualizer.setSummary(R.string.music_unsupport_effect_summary);
            mPreHiFiEnable.setSummary(R.string.music_unsupport_effect_summary);
        } else {
            mPreEqualizer.setSummary(R.string.music_equalizer_summary);
            mPreHiFiEnable.setSummary(R.string.music_hifi_summary);
        }
    }

    /**
     * Runs only after the DS client has connected and while the fragment is resumed; both onResume
     * and onClientConnected call it, so whichever comes later sets the summary. A profile that is
     * neither the music nor the movie value leaves the summary as it was. Every listed exception
     * is logged and ignored.
     */
    void refreshDolbySummary() {
        if (mDsClientConnected && isResumed()) {
            try {
                Preference pref = findPreference(KEY_DOLBY_SETTING);
                if (mDsClient.getDsOn()) {
                    int profileId = mDsClient.getSelectedProfile();
                    if (profileId == mDsClient.getProfileMusicValue()) {
                        pref.setSummary(R.string.music_dolby_mode_music);
                    } else if (profileId == mDsClient.getProfileMovieValue()) {
                        pref.setSummary(R.string.music_dolby_mode_movie);
                    }
                } else {
                    pref.setSummary(R.string.music_dolby_mode_off);
                }
            } catch (DeadObjectException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the connect and disconnect callbacks do anything; profile, EQ and on/off events leave
     * the screen unchanged.
     */
    private final MusicDsClient.MusicDsClientListener mDsListener = new MusicDsClient.MusicDsClientListener() {
        @Override
        public void onClientConnected() {
            mDsClientConnected = true;
            refreshDolbySummary();
        }

        @Override
        public void onClientDisconnected() {
            mDsClientConnected = false;
        }

        @Override
        public void onProfileSelected(int ds_profile) {
        }

        @Override
        public void onEqSettingsChanged(int profileId, int deviceId) {
        }

        @Override
        public void onProfileSettingsChanged(int profileId) {
        }

        @Override
        public void onDsOn(boolean is_on) {
        }

        @Override
        public void onProfileNameChanged(int profileId, String name) {
        }
    };

    /**
     * Stays null unless registerLocalReceiver ran, and unregisterLocalReceiver skips unregistering
     * in that case.
     */
    private AudioControlServiceConnReceiver mLocalReceiver;

    private void registerLocalReceiver() {
        Log.i(TAG, "registerLocalReceiver ...");
        mLocalReceiver = new AudioControlServiceConnReceiver();
        IntentFilter intentFilter = new IntentFilter("miui.intent.action.DiracServiceConnected");
        getActivity().registerReceiver(mLocalReceiver, intentFilter);
    }

    private void unregisterLocalReceiver() {
        Log.i(TAG, "unregisterLocalReceiver ...");
        if (mLocalReceiver != null) {
            getActivity().unregisterReceiver(mLocalReceiver);
        }
    }

    /**
     * The DAX category is enabled only for the disconnected state 0; a connected state or the -1
     * from a missing extra disables it.
     */
    public void updateDolbySettingPreferences(int state) {
        if (mDaxSettingCategory != null) {
            mDaxSettingCategory.setEnabled(state == HDMI_STATE_DISCONNECTED);
        }
    }
}
