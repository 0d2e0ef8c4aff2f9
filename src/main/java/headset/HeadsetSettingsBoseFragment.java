/*
 * Builds a headset settings screen whose radio buttons pick a sound preset and whose selector list
 * switches the active processing effect. onCreatePreferences starts a worker HandlerThread,
 * creates the DolbyAudioEffect, inflates and binds the preferences, and reads supported effects
 * from EffectManager before the first refreshAll. That order matters because the refresh methods
 * use the bound preferences and the supports flags. A radio click goes through onPreferenceChange
 * to handleSpEffectStatus, which checks the radio at once and posts applyProfile to the worker.
 * applyProfile pushes band gains to DolbyEffectController and the MiSoundUtils instance, then
 * stores the choice in TorreRaPreferences and the global setting super_effect_type. Broadcasts and
 * onResume re-read effect state and redraw the radios, while a 300 ms userClicking window keeps
 * such a redraw from overriding a fresh click.
 */
package headset;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;

import com.miui.torrera.HeadsetCalibrateActivity;
import com.miui.torrera.R;
import com.miui.torrera.view.BoseEffectAdapter;
import com.miui.torrera.view.BoseEffectSelectPreference;
import com.miui.torrera.view.MorePreference;

import com.miui.player.effect.dirac.MiSoundUtils;
import effect.EffectManager;

import app.audio.AudioUtils;
import app.audio.DolbyEffectController;
import app.audio.GraphicEqualizerMath;
import app.audio.TorreRaPreferences;

import com.dolby.dax.DolbyAudioEffect;

import preference.dialog.BasePreferenceFragment;

import java.util.ArrayList;
import java.util.List;

import miuix.preference.RadioButtonPreference;
import miuix.preference.TextPreference;

public class HeadsetSettingsBoseFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    private static final String TAG = "HeadsetSettingsBose";

    /**
     * Read once when the class loads. When true, applyGains adds a weighted loudness offset to
     * every band it sends to diracEffect.
     */
    private static final boolean useLoudnessGain = AudioUtils.isEqFeatureMaskEnabled();

    /**
     * Shared by every instance of the fragment. It is initialized once in the static block at the
     * end of the class, which runs after this field is assigned because static initializers run in
     * textual order.
     */
    private static final MiSoundUtils diracEffect = new MiSoundUtils();

    /**
     * Assigned from getActivity() in onCreatePreferences, after initPreferences and before
     * initEffectManager. The receivers, the settings writes and the TorreRaPreferences lookups all
     * go through it.
     */
    private Context context;

    private RadioButtonPreference defaultEffectPreference;
    private RadioButtonPreference surround3dPreference;
    private RadioButtonPreference clearVoicePreference;
    private MorePreference morePreference;
    private BoseEffectSelectPreference effectSelectPreference;
    private Preference calibratePreference;
    private TextPreference headsetModePreference;

    AccessibilityManager accessibilityManager;
    private EffectManager effectManager;
    /**
     * The supports flags are filled once by initEffectManager. The available and active flags are
     * recomputed on each refresh and are false whenever the matching supports flag is false,
     * except noneAvailable, which has no supports gate.
     */
    boolean supportsDolby;
    boolean supportsTorrera;
    boolean supportsSurround;
    boolean supportsSpatial;
    boolean dolbyAvailable;
    boolean torreraAvailable;
    boolean noneAvailable;
    boolean surroundAvailable;
    boolean spatialAvailable;
    boolean dolbyActive;
    boolean torreraActive;
    boolean surroundActive;
    boolean spatialActive;

    /**
     * Holds "Default", "Surround_3d", "Clear_Voice" or "Custom", and is written to the global
     * setting super_effect_type. It stays null until a refresh or a profile sets it.
     */
    private String superEffectType;
    private boolean isTabletMode;

    /**
     * Null when construction threw; setBand then does nothing.
     */
    private DolbyAudioEffect dolbyEffect;

    /**
     * Named "EqWorker". applyProfile runs on its looper, so resource parsing and gain writes
     * happen off the main thread, in the order they were posted.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * BLUETOOTH_CONNECT is required only when TorreRa Bluetooth is not disabled.
     */
    private final String[] requiredPermissions = AudioUtils.isTorreraBluetoothDisabled()
            ? new String[]{Manifest.permission.POST_NOTIFICATIONS}
            : new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT};
    /**
     * Collects denied permissions other than POST_NOTIFICATIONS for a single request.
     */
    private final List pendingPermissions = new ArrayList<>();

    /**
     * POST_NOTIFICATIONS is checked but never queued. As a result, a request with code 1002 is
     * only issued when BLUETOOTH_CONNECT is in requiredPermissions and has not been granted.
     */
    private void checkPermissions() {
        Log.d(TAG, "check permission");
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!permission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
                    pendingPermissions.add(permission);
                }
            }
        }

        if (!pendingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    requireActivity(),
                    (String[]) pendingPermissions.toArray(new String[0]),
                    1002
            );
        }
    }

    /**
     * Must run after setPreferencesFromResource. The casts and listener calls expect every key to
     * exist in that XML, because findPreference returns null for a missing key. All four radios
     * report to this fragment's onPreferenceChange, while calibrate uses its own click listener.
     */
    private void initPreferences() {
        effectSelectPreference = (BoseEffectSelectPreference) findPreference("bose_effect_selector");

        defaultEffectPreference = (RadioButtonPreference) findPreference("effect_default");
        defaultEffectPreference.setOnPreferenceChangeListener(this);
        surround3dPreference = (RadioButtonPreference) findPreference("effect_surround_3d");
        surround3dPreference.setOnPreferenceChangeListener(this);
        // Fills the summary's placeholder with 360.
        String summary = String.format(getResources().getString(R.string.super_effect_surround_summary, 360));
        surround3dPreference.setSummary(summary);
        clearVoicePreference = (RadioButtonPreference) findPreference("effect_clear_voice");
        clearVoicePreference.setOnPreferenceChangeListener(this);
        morePreference = (MorePreference) findPreference("more_preference");
        morePreference.setOnPreferenceChangeListener(this);
        morePreference.setTitle(R.string.bose_effect_more);

        headsetModePreference = findPreference("headset_mode");
        calibratePreference = findPreference("calibrate");
        calibratePreference.setOnPreferenceClickListener(calibrateClickListener);
    }

    /**
     * Indexes dax_geq_preset_values by restoreId and parses that entry into ten floats. For
     * example, id 0 yields the first preset. An id past the array's end throws.
     */
    private float[] loadPresetGains(int restoreId) {
        String restoredGainStr = getResources().getStringArray(R.array.dax_geq_preset_values)[restoreId];
        return parseGains(restoredGainStr);
    }

    /**
     * The radio state is updated synchronously, so the screen shows the choice immediately.
     * Applying the gains is posted to the single worker looper, so rapid clicks are applied in
     * click order.
     */
    private void handleSpEffectStatus(int prefId) {
        Log.d(TAG, "handleSPEffectStatus prefId=" + prefId);
        selectPresetRadio(prefId);

        workerHandler.post(() -> applyProfile(prefId));
    }

    /**
     * A RuntimeException from the constructor leaves dolbyEffect null, and that null is still
     * handed to DolbyEffectController. If hasControl is false, the effect is only logged and kept.
     */
    private void initDolbyEffect() {
        try {
            dolbyEffect = new DolbyAudioEffect(0, 0);
            if (!dolbyEffect.hasControl()) {
                Log.w(TAG, "initDolbyIfNeed: Dolby effect create but has no control");
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to init DolbyAudioEffect", e);
            dolbyEffect = null;
        }
        DolbyEffectController.getInstance().setDolbyEffect(dolbyEffect);
    }

    /**
     * Registered in onResume and unregistered in onPause, so it only delivers while the fragment
     * is resumed.
     */
    private final BroadcastReceiver effectChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mEffectChangeReceiver onReceive " + intent.getAction());
            refreshOnEffectChangeBroadcast(intent);
        }
    };

    /**
     * RECEIVER_EXPORTED lets broadcasts sent from other processes reach this receiver.
     */
    private void registerEffectReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("miui.intent.action.ACTION_SYSTEM_UI_DOLBY_EFFECT_SWITCH");
        intentFilter.addAction("miui.intent.action.ACTION_AUDIO_EFFECT_REFRESH");
        context.registerReceiver(effectChangeReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Needs context to be set first, because EffectManager.init receives it.
     */
    private void initEffectManager() {
        effectManager = EffectManager.getInstance();
        effectManager.init(context);
        supportsDolby = effectManager.isSupported(EffectManager.DOLBY_EFFECT);
        supportsTorrera = effectManager.isSupported(EffectManager.TORRERA_EFFECT);
        supportsSurround = effectManager.isSupported(EffectManager.SURROUND_EFFECT);
        supportsSpatial = effectManager.isSupported(EffectManager.SPATIAL_EFFECT);
    }

    /**
     * Runs on the worker thread. Ids map as 0 Default, 2 Surround_3d, 3 Clear_Voice and 4 Custom;
     * only Surround_3d turns spatial audio on. For Custom, a stored GEQ id of, say, 2 loads
     * dax_geq_preset_values[2], while id 0 uses the saved custom curve. An unmatched id such as -1
     * leaves gains at zero, keeps the previous type and spatial flag, and still stores -1.
     * refresh3DAudioEffect later maps that stored -1 back to 0.
     */
    private void applyProfile(int prefId) {
        float[] gains = new float[10];

        switch (prefId) {
            case 0:
                superEffectType = "Default";
                spatialAudioEnabled = false;
                gains = loadPresetGains(0);
                break;
            case 2:
                superEffectType = "Surround_3d";
                spatialAudioEnabled = true;
                gains = loadPresetGains(0);
                break;
            case 3:
                superEffectType = "Clear_Voice";
                spatialAudioEnabled = false;
                gains = loadPresetGains(0);
                break;
            case 4:
                superEffectType = "Custom";
                spatialAudioEnabled = false;
                int restoreId = TorreRaPreferences.getInstance(context).getSelectGeqId();
                gains = restoreId != 0
                        ? loadPresetGains(restoreId)
                        : TorreRaPreferences.getInstance(context).getCustomGeq();
                break;
            default:
                Log.w(TAG, "handleSPEffectStatus unknow profile position");
                break;
        }

        // Each band goes to the Dolby controller through setBand, and then the same array goes to
        // diracEffect.
        for (int i = 0; i < gains.length; i++) {
            setBand(i, gains[i]);
        }
        applyGains(gains);
        // refresh3DAudioEffect reads this stored id back when it redraws the radios.
        TorreRaPreferences.getInstance(context).setSelectSpeffectId(prefId);
        setSuperEffectType();
    }

    /**
     * Set by applyProfile and read by setSuperEffectType, which turns SPATIAL_EFFECT on or off
     * with it.
     */
    private boolean spatialAudioEnabled = false;
    // Suppresses refresh3DAudioEffect briefly after the user picks an effect.
    private boolean userClicking = false;
    /**
     * Bound to the main looper, so clearClickingRunnable always resets the flag on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so that removeCallbacks can cancel a pending reset before a new
     * one is posted.
     */
    private final Runnable clearClickingRunnable = () -> clearUserClicking();

    /**
     * Opens calibration only if a wired, Bluetooth or USB headset is connected; otherwise it shows
     * a toast. It returns true to consume the click only for the calibrate preference.
     */
    private final Preference.OnPreferenceClickListener calibrateClickListener = preference -> {
        if (calibratePreference == preference) {
            Log.d(TAG, "click vHeadsetCalibrate");
            if (HeadsetUtils.isWiredHeadsetConnected(context)
                    || HeadsetUtils.isBluetoothHeadsetConnected()
                    || HeadsetUtils.isUsbHeadsetConnected(context)) {
                startActivity(new Intent(context, HeadsetCalibrateActivity.class));
            } else {
                Toast.makeText(context, R.string.music_headset_no_contected, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return false;
    };

    private void clearUserClicking() {
        userClicking = false;
    }

    /**
     * Rebuilds the radios from the stored id, and an active spatial effect overrides that id. For
     * example, stored 3 with spatial active checks Surround and rewrites the id to 2. Stored 2
     * with spatial inactive falls to the default branch and becomes 0. The Surround radio is
     * hidden when spatial is unavailable, and the id and type are persisted even without a click.
     */
    private void refresh3DAudioEffect() {
        Log.d(TAG, "refresh3DAudioEffect ");
        if (userClicking) {
            Log.d(TAG, "User is clicking, skip refresh");
            return;
        }
        int prefId = TorreRaPreferences.getInstance(context).getSelectSpeffectId();
        defaultEffectPreference.setChecked(false);
        surround3dPreference.setVisible(spatialAvailable);
        surround3dPreference.setChecked(false);
        clearVoicePreference.setChecked(false);
        morePreference.setChecked(false);

        if (spatialActive) {
            surround3dPreference.setChecked(true);
            superEffectType = "Surround_3d";
            prefId = 2;
        } else {
            switch (prefId) {
                case 0:
                    superEffectType = "Default";
                    defaultEffectPreference.setChecked(true);
                    break;
                case 3:
                    superEffectType = "Clear_Voice";
                    clearVoicePreference.setChecked(true);
                    break;
                case 4:
                    superEffectType = "Custom";
                    morePreference.setChecked(true);
                    break;
                default:
                    defaultEffectPreference.setChecked(true);
                    superEffectType = "Default";
                    prefId = 0;
                    break;
            }
        }

        TorreRaPreferences.getInstance(context).setSelectSpeffectId(prefId);
        Settings.Global.putString(context.getContentResolver(), "super_effect_type", superEffectType);
    }

    /**
     * Short-circuiting means isActive is only queried for effects reported as supported.
     */
    private void refreshActiveEffect() {
        dolbyActive = supportsDolby && effectManager.isActive(EffectManager.DOLBY_EFFECT);
        torreraActive = supportsTorrera && effectManager.isActive(EffectManager.TORRERA_EFFECT);
        surroundActive = supportsSurround && effectManager.isActive(EffectManager.SURROUND_EFFECT);
        spatialActive = supportsSpatial && effectManager.isActive(EffectManager.SPATIAL_EFFECT);

        Log.d(TAG, "refreshActiveEffect Dolby: " + dolbyActive + " Torrera: "
            + torreraActive + " Surround: " + surroundActive + " Spatial: " + spatialActive);
    }

    /**
     * noneAvailable is always queried, because it has no supports flag.
     */
    private void refreshAvailableEffect() {
        dolbyAvailable = supportsDolby && effectManager.isAvailable(EffectManager.DOLBY_EFFECT);
        torreraAvailable = supportsTorrera && effectManager.isAvailable(EffectManager.TORRERA_EFFECT);
        noneAvailable = effectManager.isAvailable(EffectManager.NONE_EFFECT);
        surroundAvailable = supportsSurround && effectManager.isAvailable(EffectManager.SURROUND_EFFECT);
        spatialAvailable = supportsSpatial && effectManager.isAvailable(EffectManager.SPATIAL_EFFECT);

        Log.d(TAG, "refreshAvailableEffect Dolby: " + dolbyAvailable + " Torrera: "
            + torreraAvailable + " None: " + noneAvailable + " Surround: "
            + surroundAvailable + " Spatial: " + spatialAvailable);
    }

    /**
     * Clears all four radios and checks one. An unmatched id such as -1 leaves them all unchecked.
     * Visibility and the stored id are not touched here.
     */
    private void selectPresetRadio(int prefId) {
        defaultEffectPreference.setChecked(false);
        surround3dPreference.setChecked(false);
        clearVoicePreference.setChecked(false);
        morePreference.setChecked(false);

        switch (prefId) {
            case 0:
                defaultEffectPreference.setChecked(true);
                break;
            case 2:
                surround3dPreference.setChecked(true);
                break;
            case 3:
                clearVoicePreference.setChecked(true);
                break;
            case 4:
                morePreference.setChecked(true);
                break;
        }
    }

    /**
     * Any mode other than "volume", null included, shows the music text.
     */
    private void refreshHeadsetKeyMode() {
        Log.d(TAG, "refreshHeadsetKeyMode");
        String headSetKeyMode = HeadsetKeyMode.getMode();
        if ("volume".equals(headSetKeyMode)) {
            headsetModePreference.setText(R.string.music_headset_mode_volume);
        } else {
            headsetModePreference.setText(R.string.music_headset_mode_music);
        }
    }

    /**
     * Reads dax_geq_select_text at the same stored GEQ index that applyProfile uses for
     * dax_geq_preset_values, so the label follows the loaded preset.
     */
    private void refreshOptimizeEffect() {
        Log.d(TAG, "refreshOptimizeEffect");

        int geqId = TorreRaPreferences.getInstance(context).getSelectGeqId();
        String[] arrays = getResources().getStringArray(R.array.dax_geq_select_text);
        morePreference.setText(arrays[geqId]);
    }

    /**
     * Changes no state and only logs. Dolby takes precedence when both effects report active.
     */
    private void refreshSelectedEffect() {
        Log.d(TAG, "refreshSelectedEffect");
        String enabledEffect = dolbyActive ? "dolby" : (torreraActive ? "torrera" : "none");
        if (dolbyActive && torreraActive) {
            Log.e(TAG, "Error both effect enabled!!!");
        }
        Log.d(TAG, "getEnabledEffect(): " + enabledEffect);
    }

    /**
     * Ten band gains in dB that setBand updates one at a time. gainBuffer is refilled from all ten
     * on every call.
     */
    private float[] currentGains = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
    private final int[] gainBuffer = new int[20];

    /**
     * Does nothing while dolbyEffect is null, so neither currentGains nor the controller changes.
     * Each call recomputes and pushes the whole buffer, which means a ten-band profile makes ten
     * pushes.
     */
    private void setBand(int band, float gain) {
        if (dolbyEffect == null) {
            return;
        }
        currentGains[band] = gain;
        GraphicEqualizerMath.fillEqualizerBands(band, gainBuffer, currentGains);
        DolbyEffectController.getInstance().setGraphicEqualizerBandGains(gainBuffer);
        setCurrentGains(currentGains);
    }

    /**
     * For example, a weighted gain of 1.5 and a band gain of 2.0 sends 3.5. The offset is 0 when
     * useLoudnessGain is false. This runs even when setBand skipped the Dolby path.
     */
    private void applyGains(float[] gains) {
        float bedLoudness = useLoudnessGain ? (float) GraphicEqualizerMath.computeWeightedGain(gains) : 0;
        for (int band = 0; band < gains.length; band++) {
            diracEffect.setBandGain(context, band, gains[band] + bedLoudness);
        }
    }

    /**
     * Maps the localized display names to internal keys: classic becomes "dolby" and balance
     * becomes "torrera". The raw keys are accepted too. Anything else enables NONE_EFFECT, and
     * each call enables exactly one effect.
     */
    private void setSoundEffect(String effect) {
        Log.d(TAG, "setSoundEffect " + effect);
        String classicName = getString(R.string.bose_effect_classic);
        String balanceName = getString(R.string.bose_effect_balance);
        if (classicName.equals(effect)) {
            effect = "dolby";
        }
        if (balanceName.equals(effect)) {
            effect = "torrera";
        }
        if ("dolby".equals(effect)) {
            effectManager.setEnabled(EffectManager.DOLBY_EFFECT, true);
        } else if ("torrera".equals(effect)) {
            effectManager.setEnabled(EffectManager.TORRERA_EFFECT, true);
        } else {
            effectManager.setEnabled(EffectManager.NONE_EFFECT, true);
        }
    }

    /**
     * Called on the worker thread after the gains are applied. It publishes the type globally and
     * then switches the spatial effect to match spatialAudioEnabled.
     */
    private void setSuperEffectType() {
        Log.d(TAG, "setSuperEffectType mSPEffectType=" + superEffectType + ", spatialAudio=" + spatialAudioEnabled);
        Settings.Global.putString(context.getContentResolver(), "super_effect_type", superEffectType);
        effectManager.setEnabled(EffectManager.SPATIAL_EFFECT, spatialAudioEnabled);
    }

    /**
     * Splits on commas and parses at most the first ten parts; missing entries stay 0. The first
     * unparsable part stops parsing, so later bands stay 0 too. For example, "1,2,x,4" gives 1, 2
     * and then zeros.
     */
    private float[] parseGains(String str) {
        float[] gains = new float[10];
        String[] parts = str.split(",");
        int length = Math.min(parts.length, 10);

        for (int i = 0; i < length; i++) {
            try {
                gains[i] = Float.parseFloat(parts[i]);
            } catch (NumberFormatException e) {
                Log.e(TAG, "", e);
                break;
            }
        }

        return gains;
    }

    /**
     * The available and active flags must be refreshed before refresh3DAudioEffect, which reads
     * spatialAvailable and spatialActive.
     */
    public void refreshAll() {
        Log.d(TAG, "refreshAll");
        refreshAvailableEffect();
        refreshActiveEffect();
        refreshSelectedEffect();
        refreshOptimizeEffect();
        refresh3DAudioEffect();
        refreshHeadsetKeyMode();
    }

    /**
     * Flags are recomputed only when the intent carries a "bundle" extra. Otherwise the redraw
     * reuses the flags from the last refresh.
     */
    public void refreshOnEffectChangeBroadcast(Intent intent) {
        Bundle bundle = intent.getBundleExtra("bundle");
        if (bundle != null) {
            refreshAvailableEffect();
            refreshActiveEffect();

            Log.d(TAG, "refreshOnEffectChangeBroadcast AV Dolby: " + dolbyAvailable + " Torrera: "
                    + torreraAvailable + " None: "+ noneAvailable + " Surround: " + surroundAvailable
                    + " Spatial: " + spatialAvailable);
            Log.d(TAG, "refreshOnEffectChangeBroadcast AC Dolby: " + dolbyActive + " Torrera: "
                    + torreraActive + " Surround: " + surroundActive + " Spatial: " + spatialActive);
        }
        refreshSelectedEffect();
        refreshOptimizeEffect();
        refresh3DAudioEffect();
        refreshHeadsetKeyMode();
    }

    /**
     * Stores the reference, not a copy. setBand passes currentGains itself, so the field keeps the
     * same array.
     */
    public void setCurrentGains(float[] gains) {
        currentGains = gains;
    }

    /**
     * The worker starts first so that any later post has a looper. context is set after
     * initPreferences but before initEffectManager, and refreshAll runs last, once the preferences
     * and flags exist.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Log.d(TAG, "onCreatePreferences");

        workerThread = new HandlerThread("EqWorker");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        initDolbyEffect();

        this.setPreferencesFromResource(R.xml.music_headset_settings_bose, rootKey);
        initPreferences();

        accessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        context = getActivity();
        initEffectManager();
        // Stores the clicked position, reads it back and maps it through bose_effect_select_text
        // to a display name. That name is then matched by setSoundEffect before the selector
        // redraws its own active state.
        effectSelectPreference.setEffectSelectListener(new BoseEffectAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                TorreRaPreferences.getInstance(getContext()).setBoseEffectId(position);
                int id = TorreRaPreferences.getInstance(getHostContext(HeadsetSettingsBoseFragment.this)).getBoseEffectId();
                String[] arrays = getResources().getStringArray(R.array.bose_effect_select_text);
                String effect = arrays[id];
                applySoundEffect(HeadsetSettingsBoseFragment.this, effect);
                getEffectSelectPreference(HeadsetSettingsBoseFragment.this).refreshActiveEffect();
            }
        });

        isTabletMode = AudioUtils.isDolbyDaxSupported();

        checkPermissions();

        refreshAll();
    }

    /**
     * These static accessors give the anonymous listener and receiver access to the fragment's
     * private members.
     */
    static Context getHostContext(HeadsetSettingsBoseFragment fragment) {
        return fragment.context;
    }

    static BoseEffectSelectPreference getEffectSelectPreference(HeadsetSettingsBoseFragment fragment) {
        return fragment.effectSelectPreference;
    }

    static void applySoundEffect(HeadsetSettingsBoseFragment fragment, String effect) {
        fragment.setSoundEffect(effect);
    }

    /**
     * Queued applyProfile tasks are removed before quitSafely, so profiles not yet started are
     * never applied. A running task is allowed to finish before the effect is released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mainHandler.removeCallbacks(clearClickingRunnable);
        if (workerThread != null) {
            workerHandler.removeCallbacksAndMessages(null);
            workerThread.quitSafely();
            workerThread = null;
        }
        if (dolbyEffect != null) {
            dolbyEffect.release();
            dolbyEffect = null;
        }
    }

    /**
     * Pairs with the registration in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        context.unregisterReceiver(effectChangeReceiver);
    }

    /**
     * newValue is the radio's requested checked state. Unchecking the radio that is already
     * checked is rejected, so one stays selected. A preference not listed maps to -1. Every click
     * restarts the 300 ms window during which refresh3DAudioEffect is skipped. Returning true lets
     * the preference take the new value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean checked = (boolean) newValue;

        if (!checked) {
            if (((RadioButtonPreference) preference).isChecked()) {
                Log.e(TAG, "onPreferenceChange: ");
                return false;
            }
        }

        int prefId = preference == defaultEffectPreference ? 0
                : preference == surround3dPreference ? 2
                : preference == clearVoicePreference ? 3
                : preference == morePreference ? 4
                : -1;
        userClicking = true;
        mainHandler.removeCallbacks(clearClickingRunnable);
        mainHandler.postDelayed(clearClickingRunnable, 300);

        handleSpEffectStatus(prefId);

        return true;
    }

    /**
     * Registers the receiver before refreshing, so changes that arrive during or after the refresh
     * are still caught.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        registerEffectReceiver();
        if (effectSelectPreference != null) {
            effectSelectPreference.refreshActiveEffect();
        }
        refreshAll();
    }

    /**
     * Registered on the activity from onStart to onStop, and only redraws the selector.
     * effectChangeReceiver listens for the same refresh action while resumed, so one such
     * broadcast then triggers both receivers.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("miui.intent.action.ACTION_AUDIO_EFFECT_REFRESH".equals(action)) {
                Log.d(TAG, "Effect changed broadcast received");
                if (getEffectSelectPreference(HeadsetSettingsBoseFragment.this) != null) {
                    getEffectSelectPreference(HeadsetSettingsBoseFragment.this).refreshActiveEffect();
                }
            }
        }
    };

    /**
     * Registered here and paired with the unregister in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("miui.intent.action.ACTION_AUDIO_EFFECT_REFRESH");

        requireActivity().registerReceiver(refreshReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();

        requireActivity().unregisterReceiver(refreshReceiver);
    }

    static {
        // Runs once per class load, for the shared instance.
        diracEffect.initialize();
    }
}
