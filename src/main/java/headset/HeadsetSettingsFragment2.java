/*
 * Headset settings screen that shows which sound effect is selected (Dolby, Torrera, none, Harman
 * Kardon) and exposes surround, spatial audio, distance perception, calibration, Sound ID and
 * optimization entries, all backed by EffectManager. State is kept in three tiers of flags:
 * supported, read once in initEffectController; available and active, read from EffectManager by
 * refreshAll or overwritten from an effect-change broadcast bundle. The refresh* renderers only
 * read these cached flags, so availability and activity must be loaded before they run. User
 * changes are sent to EffectManager and rejected by the preference, so the widgets show new state
 * only after a refresh. Broadcast refreshes are debounced by 300 ms on the main handler.
 */
package headset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.miui.misight.mievent.MiSight;
import com.miui.torrera.HeadsetCalibrateActivity;
import com.miui.torrera.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miuix.preference.DropDownPreference;
import miuix.preference.TextPreference;

import app.audio.AudioUtils;
import app.audio.TorreRaPreferences;
import effect.EffectManager;
import event.MiSightEvent;
import preference.dialog.BasePreferenceFragment;

public class HeadsetSettingsFragment2 extends BasePreferenceFragment {
   private static final String TAG = "HeadsetSettingsFW";
   /**
    * Static, so it is read once per class load and shared by all instances.
    */
   private static final boolean isSuperEffectSupported = AudioUtils.isSuperEffectEnabled();
   /**
    * Chooses between the customized-sound entry and the Sound ID entry in refreshOptimizeEffect.
    */
   private final boolean isTablet = AudioUtils.isCustomizedSoundSupported();
   /**
    * POST_NOTIFICATIONS is listed but filtered out in checkAndRequestPermissions. When Torrera
    * Bluetooth is disabled, nothing is ever requested.
    */
   private String[] mPermissionsNeeded = AudioUtils.isTorreraBluetoothDisabled()
           ? new String[]{"android.permission.POST_NOTIFICATIONS"}
           : new String[]{"android.permission.POST_NOTIFICATIONS", "android.permission.BLUETOOTH_CONNECT"};
   /**
    * This list is cleared at the start of each permission check, so it holds only what that check
    * found missing.
    */
   private List mPermissionsToRequest = new ArrayList();

   private Context mContext;

   private DropDownPreference mEffectSelection;
   private PreferenceCategory mOptimizeCategory;
   private CheckBoxPreference mSurroundSwitch;
   private CheckBoxPreference mSpatialAudioSwitch;
   private CheckBoxPreference mDistancePerceptionSwitch;
   private TextPreference mHeadsetKeyModeSwitch;
   private Preference mHeadsetCalibrate;
   private Preference mSoundId;
   private Preference mTorreraCustomizedSound;
   private TextPreference mDaxGepEntrance;
   private TextPreference mSuperEffectEntrance;

   /**
    * Supported flags are set once; the available and active flags below are overwritten by each
    * refresh or broadcast.
    */
   boolean isDolbySupported;
   boolean isTorreraSupported;
   boolean isSurroundSupported;
   boolean isSpatialSupported;
   boolean isDolbyAvailable;
   boolean isTorreraAvailable;
   boolean isNoneAvailable;
   boolean isSurroundAvailable;
   boolean isSpatialAvailable;
   /**
    * Both DSO flags are recomputed in refreshSpatialAudioEffect.
    */
   boolean isDsoAvailable;
   boolean isDolbyActive;
   boolean isTorreraActive;
   boolean isSurroundActive;
   boolean isSpatialActive;
   boolean isDsoEnable;

   private EffectManager mEffectController;
   /**
    * Guards against double registration and against unregistering a receiver that is not
    * registered, which Android reports with IllegalArgumentException.
    */
   private boolean mReceiverRegistered = false;

   private final BroadcastReceiver mEffectChangeReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
         Log.d(TAG, "EffectChangeReceiver onReceive " + intent.getAction());
         // A broadcast can arrive while the fragment is being torn down; handling it then would
         // touch preferences and resources of a detached fragment.
         if (!isAdded() || isDetached() || isRemoving()) {
            Log.w(TAG, "EffectChangeReceiver onReceive fragment not attached");
            return;
         }
         handleEffectBroadcast(intent);
      }
   };

   /**
    * All change and click listeners funnel into two dispatchers that compare the preference by
    * identity.
    */
   private Preference.OnPreferenceChangeListener changeListener = (preference, newValue) -> {
      return handleEffectChange(preference, newValue);
   };
   private Preference.OnPreferenceClickListener clickListener = (preference) -> {
      return handlePreferenceClick(preference);
   };

   public void onCreatePreferences(Bundle bundle, String rootKey) {
      Log.d(TAG, "onCreatePreferences");
      setPreferencesFromResource(R.xml.music_headset_settings_simplify, rootKey);
      mContext = getActivity();

      mEffectSelection = (DropDownPreference) findPreference("effect_selection");
      mOptimizeCategory = (PreferenceCategory) findPreference("audio_effect_optimize");
      mTorreraCustomizedSound = findPreference("customized_sound");
      mSoundId = findPreference("sound_id");
      mSoundId.setOnPreferenceClickListener(clickListener);
      mDaxGepEntrance = (TextPreference) findPreference("dax_gep_entrance");
      mSurroundSwitch = (CheckBoxPreference) findPreference("effect_3d_surround_switch");
      mSpatialAudioSwitch = (CheckBoxPreference) findPreference("spatial_audio_switch");
      mDistancePerceptionSwitch = (CheckBoxPreference) findPreference("distance_perception_switch");
      mHeadsetKeyModeSwitch = (TextPreference) findPreference("headset_mode");
      mHeadsetCalibrate = findPreference("calibrate");
      mSuperEffectEntrance = (TextPreference) findPreference("super_effect_entrance");

      mEffectSelection.setOnPreferenceChangeListener(changeListener);
      mSurroundSwitch.setOnPreferenceChangeListener(changeListener);
      mSpatialAudioSwitch.setOnPreferenceChangeListener(changeListener);
      mDistancePerceptionSwitch.setOnPreferenceChangeListener(changeListener);
      mHeadsetCalibrate.setOnPreferenceClickListener(clickListener);

      // Order matters: the controller and the supported flags must exist before refreshAll reads
      // them, or mEffectController would be null.
      initEffectController();
      checkAndRequestPermissions();
      refreshAll();
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      if (mEffectSelection != null) {
         mEffectSelection.setOnPreferenceChangeListener(null);
      }
      if (mSurroundSwitch != null) {
         mSurroundSwitch.setOnPreferenceChangeListener(null);
      }
      if (mSpatialAudioSwitch != null) {
         mSpatialAudioSwitch.setOnPreferenceChangeListener(null);
      }
      if (mDistancePerceptionSwitch != null) {
         mDistancePerceptionSwitch.setOnPreferenceChangeListener(null);
      }
      if (mHeadsetCalibrate != null) {
         mHeadsetCalibrate.setOnPreferenceClickListener(null);
      }
      if (mSoundId != null) {
         mSoundId.setOnPreferenceClickListener(null);
      }
   }

   public void onResume() {
      super.onResume();
      Log.d(TAG, "onResume");
      registerEffectReceiver();
      refreshAll();
   }

   public void onPause() {
      super.onPause();
      Log.d(TAG, "onPause");
      // Cancels the debounced refresh before unregistering, so nothing redraws while the fragment
      // is paused.
      handler.removeCallbacks(refreshRunnable);
      unregisterEffectReceiver();
   }

   /**
    * Supported flags are fixed for the life of the fragment. With neither Dolby nor Torrera
    * supported, the selector is removed from the screen, but mEffectSelection still holds it and
    * refreshSelectedEffect keeps updating it.
    */
   private void initEffectController() {
      // Shared singleton, initialized again with this fragment's context.
      mEffectController = EffectManager.getInstance();
      mEffectController.init(mContext);
      isDolbySupported = mEffectController.isSupported(EffectManager.DOLBY_EFFECT);
      isTorreraSupported = mEffectController.isSupported(EffectManager.TORRERA_EFFECT);
      isSurroundSupported = mEffectController.isSupported(EffectManager.SURROUND_EFFECT);
      isSpatialSupported = mEffectController.isSupported(EffectManager.SPATIAL_EFFECT);

      if (!isDolbySupported && !isTorreraSupported) {
         getPreferenceScreen().removePreference(mEffectSelection);
      }
   }

   private void checkAndRequestPermissions() {
      Log.d(TAG, "check permission");
      mPermissionsToRequest.clear();
      for (String permission : mPermissionsNeeded) {
         int result = ContextCompat.checkSelfPermission(requireContext(), permission);
         // Only denied permissions other than POST_NOTIFICATIONS are collected; for example, a
         // denied BLUETOOTH_CONNECT yields a one-element request under code 1002.
         if (result != PackageManager.PERMISSION_GRANTED && !permission.equals(
                 "android.permission.POST_NOTIFICATIONS")) {
            mPermissionsToRequest.add(permission);
         }
      }
      // Nothing is requested when every relevant permission is already granted.
      if (!mPermissionsToRequest.isEmpty()) {
         ActivityCompat.requestPermissions(requireActivity(),
                 (String[]) mPermissionsToRequest.toArray(new String[0]), 1002);
      }
   }

   private void registerEffectReceiver() {
      // No-op when already registered or before onCreatePreferences has set the context.
      if (mReceiverRegistered || mContext == null) {
         return;
      }
      try {
         IntentFilter intentFilter = new IntentFilter();
         intentFilter.addAction("miui.intent.action.ACTION_SYSTEM_UI_DOLBY_EFFECT_SWITCH");
         intentFilter.addAction("miui.intent.action.ACTION_AUDIO_EFFECT_REFRESH");
         mContext.registerReceiver(mEffectChangeReceiver, intentFilter,
                 Context.RECEIVER_EXPORTED);
         // Set only after a successful register, so a failure here is retried on the next
         // onResume.
         mReceiverRegistered = true;
      } catch (Exception e) {
         Log.e(TAG, "initEffectReceiver failed", e);
      }
   }

   private void unregisterEffectReceiver() {
      if (!mReceiverRegistered || mContext == null) {
         return;
      }
      try {
         mContext.unregisterReceiver(mEffectChangeReceiver);
      } catch (IllegalArgumentException e) {
         Log.e(TAG, "unregisterEffectReceiver failed", e);
      } finally {
         // Reset in finally so that a failed unregister does not block the next registration.
         mReceiverRegistered = false;
      }
   }

   public void refreshAll() {
      Log.d(TAG, "refreshAll");
      // Availability and activity are loaded first, because each later step draws only from these
      // cached flags.
      refreshAvailableEffect();
      refreshActiveEffect();
      refreshSelectedEffect();
      refreshOptimizeEffect();
      refreshSurroundEffect();
      refreshSpatialAudioEffect();
      refreshHeadsetKeyMode();
   }

   private void refreshActiveEffect() {
      // An unsupported effect is reported inactive without asking the controller.
      isDolbyActive = isDolbySupported && mEffectController.isActive(EffectManager.DOLBY_EFFECT);
      isTorreraActive = isTorreraSupported && mEffectController.isActive(EffectManager.TORRERA_EFFECT);
      isSurroundActive = isSurroundSupported
              && mEffectController.isActive(EffectManager.SURROUND_EFFECT);
      isSpatialActive = isSpatialSupported && mEffectController.isActive(EffectManager.SPATIAL_EFFECT);
      Log.d(TAG, "refreshActiveEffect Dolby: " + isDolbyActive + " Torrera: " + isTorreraActive +
              " Surround: " + isSurroundActive + " Spatial: " + isSpatialActive);
   }

   private void refreshAvailableEffect() {
      isDolbyAvailable = isDolbySupported && mEffectController.isAvailable(EffectManager.DOLBY_EFFECT);
      isTorreraAvailable = isTorreraSupported && mEffectController.isAvailable(EffectManager.TORRERA_EFFECT);
      // NONE has no supported flag and is always queried.
      isNoneAvailable = mEffectController.isAvailable(EffectManager.NONE_EFFECT);
      isSurroundAvailable =
              isSurroundSupported && mEffectController.isAvailable(EffectManager.SURROUND_EFFECT);
      isSpatialAvailable = isSpatialSupported && mEffectController.isAvailable(EffectManager.SPATIAL_EFFECT);
      Log.d(TAG, "refreshAvailableEffect Dolby: " + isDolbyAvailable + " Torrera: " + isTorreraAvailable +
              " None: " + isNoneAvailable + " Surround: " + isSurroundAvailable + " Spatial: " + isSpatialAvailable);
   }

   public void handleEffectBroadcast(Intent intent) {
      // Without a bundle the cached flags are kept but a refresh is still scheduled. A missing key
      // reads as false, and bundle values are not combined with the supported flags.
      Bundle bundle = intent.getBundleExtra("bundle");
      if (bundle != null) {
         isDolbyAvailable = bundle.getBoolean("dolby_available");
         isTorreraAvailable = bundle.getBoolean("torrera_available");
         isNoneAvailable = bundle.getBoolean("none_available");
         isSurroundAvailable = bundle.getBoolean("surround_available");
         isSpatialAvailable = bundle.getBoolean("spatial_available");
         isDolbyActive = bundle.getBoolean("dolby_active");
         isTorreraActive = bundle.getBoolean("torrera_active");
         isSurroundActive = bundle.getBoolean("surround_active");
         isSpatialActive = bundle.getBoolean("spatial_active");
         Log.d(TAG, "refreshOnEffectChangeBroadcast AV Dolby: " + isDolbyAvailable + " Torrera: " + isTorreraAvailable +
                 " None: " + isNoneAvailable + " Surround: " + isSurroundAvailable + " Spatial: " + isSpatialAvailable);
         Log.d(TAG, "refreshOnEffectChangeBroadcast AC Dolby: " + isDolbyActive + " Torrera: " + isTorreraActive +
                 " Surround: " + isSurroundActive + " Spatial: " + isSpatialActive);
      }
      // Remove-then-post debounces: a burst of broadcasts inside 300 ms yields a single refresh,
      // 300 ms after the last one.
      handler.removeCallbacks(refreshRunnable);
      handler.postDelayed(refreshRunnable, 300);
   }

   /**
    * Read once per fragment instance; gates the distance-perception switch.
    */
   final boolean dsoSupported = AudioUtils.isDsoSupported();
   private final Handler handler = new Handler(Looper.getMainLooper());
   // Debounced refresh posted after effect-change broadcasts
   private final Runnable refreshRunnable = new Runnable() {
      @Override
      public void run() {
         // Skips refreshAvailableEffect and refreshActiveEffect, so the flags taken from the
         // broadcast bundle are what gets drawn.
         runRefreshSelectedEffect(HeadsetSettingsFragment2.this);
         runRefreshOptimizeEffect(HeadsetSettingsFragment2.this);
         runRefreshSurround(HeadsetSettingsFragment2.this);
         runRefreshSpatialAudio(HeadsetSettingsFragment2.this);
         runRefreshHeadsetKeyMode(HeadsetSettingsFragment2.this);
      }
   };

   static void runRefreshSelectedEffect(HeadsetSettingsFragment2 fragment) {
      fragment.refreshSelectedEffect();
   }

   static void runRefreshOptimizeEffect(HeadsetSettingsFragment2 fragment) {
      fragment.refreshOptimizeEffect();
   }

   static void runRefreshSurround(HeadsetSettingsFragment2 fragment) {
      fragment.refreshSurroundEffect();
   }

   static void runRefreshSpatialAudio(HeadsetSettingsFragment2 fragment) {
      fragment.refreshSpatialAudioEffect();
   }

   static void runRefreshHeadsetKeyMode(HeadsetSettingsFragment2 fragment) {
      fragment.refreshHeadsetKeyMode();
   }

   /**
    * Each check is independent, but a preference matches at most one field. Returning false makes
    * the preference reject the new value, so the widget keeps its old state until a refresh
    * redraws it from the controller's state.
    */
   private boolean handleEffectChange(Preference preference, Object newValue) {
      if (preference == mEffectSelection) {
         Log.d(TAG, "click vSoundEffectSelection " + newValue);
         setSoundEffect(newValue.toString());
      }
      if (preference == mSurroundSwitch) {
         Log.d(TAG, "click vSurroundSound " + newValue);
         // The new value is unboxed from Boolean, so these switches must deliver a non-null
         // Boolean.
         setSurroundEffect((Boolean) newValue);
      }
      if (preference == mSpatialAudioSwitch) {
         Log.d(TAG, "click vSpatialAudio " + newValue);
         setSpatialAudioEffect((Boolean) newValue);
      }
      if (preference == mDistancePerceptionSwitch) {
         Log.d(TAG, "click vDosDistance " + newValue);
         setDsoActive((Boolean) newValue);
      }
      return false;
   }

   private boolean handlePreferenceClick(Preference preference) {
      if (mHeadsetCalibrate == preference) {
         Log.d(TAG, "click vHeadsetCalibrate");
         // Any one of a wired, Bluetooth or LE headset is enough to open calibration; otherwise
         // only a toast is shown.
         if (HeadsetUtils.isWiredHeadsetConnected(mContext) || HeadsetUtils.isBluetoothHeadsetConnected() ||
                 HeadsetUtils.isLeHeadsetConnected(mContext)) {
            startActivity(new Intent(mContext, HeadsetCalibrateActivity.class));
         } else {
            Toast.makeText(mContext, R.string.music_headset_no_contected, Toast.LENGTH_SHORT).show();
         }
         return true;
      } else if (mSoundId == preference) {
         // When Sound ID is not available, the permission check runs again instead of launching
         // it.
         if (!HeadsetUtils.isSoundIdAvailable(getContext())) {
            checkAndRequestPermissions();
         } else {
            startActivity(new Intent("com.miui.torrera.SOUND_ID"));
         }
         return true;
      }
      // Clicks on other preferences are not consumed.
      return false;
   }

   private void refreshHeadsetKeyMode() {
      Log.d(TAG, "refreshHeadsetKeyMode");
      // Any mode other than "volume", including null, shows the music label.
      if ("volume".equals(HeadsetKeyMode.getMode())) {
         mHeadsetKeyModeSwitch.setText(R.string.music_headset_mode_volume);
      } else {
         mHeadsetKeyModeSwitch.setText(R.string.music_headset_mode_music);
      }
   }

   private void setSpatialAudioEffect(boolean isActive) {
      Log.d(TAG, "setSpatialAudioEffect " + isActive);
      mEffectController.setEnabled(EffectManager.SPATIAL_EFFECT, isActive);
   }

   private void refreshSpatialAudioEffect() {
      Log.d(TAG, "refreshSpatialAudioEffect");
      // With super effect supported, Dolby active and Torrera inactive, the spatial switch is
      // hidden. The cached flag stays false until availability is read again.
      if (isSuperEffectSupported && isDolbyActive && !isTorreraActive) {
         isSpatialAvailable = false;
      }
      mSpatialAudioSwitch.setVisible(isSpatialAvailable);
      mSpatialAudioSwitch.setChecked(isSpatialActive);
      // Example: DSO supported, Dolby active and spatial active shows the switch only while
      // HeadsetUtils.isHeadsetOn is false.
      isDsoAvailable = dsoSupported && isDolbyActive && isSpatialActive
              && !HeadsetUtils.isHeadsetOn(mContext);
      // The property defaults to true when unset, and the checked state is computed even while the
      // switch is hidden.
      isDsoEnable = dsoSupported && SystemProperties.getBoolean(
              "persist.sys.audio.dso.enable", true);
      Log.d(TAG, "mIsDsoAvailable: " + isDsoAvailable + ": mIsDsoEnable: " + isDsoEnable);
      mDistancePerceptionSwitch.setVisible(isDsoAvailable);
      mDistancePerceptionSwitch.setChecked(isDsoEnable);
   }

   private void setDsoActive(boolean isActive) {
      Log.d(TAG, "setDsoActive: " + isActive);
      // Distance perception goes through setDsoEnabled rather than setEnabled with an effect id.
      mEffectController.setDsoEnabled(isActive);
   }

   private void setSurroundEffect(boolean isActive) {
      Log.d(TAG, "setSurroundEffect " + isActive);
      mEffectController.setEnabled(EffectManager.SURROUND_EFFECT, isActive);
   }

   private void refreshSurroundEffect() {
      Log.d(TAG, "refreshSurroundEffect");
      mSurroundSwitch.setVisible(isSurroundAvailable);
      mSurroundSwitch.setChecked(isSurroundActive);
   }

   private void setSoundEffect(String effect) {
      Log.d(TAG, "setSoundEffect " + effect);
      // Any value other than "dolby" or "torrera", for example "harmankardon", enables NONE.
      if ("dolby".equals(effect)) {
         mEffectController.setEnabled(EffectManager.DOLBY_EFFECT, true);
      } else if ("torrera".equals(effect)) {
         mEffectController.setEnabled(EffectManager.TORRERA_EFFECT, true);
      } else {
         mEffectController.setEnabled(EffectManager.NONE_EFFECT, true);
      }
   }

   private void refreshSelectedEffect() {
      Log.d(TAG, "refreshSelectedEffect");
      // Copied into ArrayLists because lists from Arrays.asList cannot shrink. Titles and values
      // are parallel arrays, so removing the same index from both keeps them aligned; for example,
      // values [none, dolby, torrera] with Dolby unavailable lose index 1 in both lists.
      List<String> titles = new ArrayList<>(
              Arrays.asList(getResources().getStringArray(R.array.effect_selector_titles)));
      List<String> values = new ArrayList<>(
              Arrays.asList(getResources().getStringArray(R.array.effect_selector_values)));

      if (!isDolbyAvailable) {
         int index = values.indexOf("dolby");
         // Values missing from the resource array are skipped.
         if (index >= 0) {
            Log.d(TAG, "refreshSelectedEffect(): !isDolbySupported remove " + values.get(index));
            titles.remove(index);
            values.remove(index);
         }
      }

      if (!isTorreraAvailable) {
         int index = values.indexOf("torrera");
         if (index >= 0) {
            Log.d(TAG,
                  "refreshSelectedEffect(): !isTorreraAvailable remove " + values.get(index));
            titles.remove(index);
            values.remove(index);
         }
      }

      if (!isNoneAvailable) {
         int index = values.indexOf("none");
         if (index >= 0) {
            Log.d(TAG, "refreshSelectedEffect(): !isNoneAvailable remove " + values.get(index));
            titles.remove(index);
            values.remove(index);
         }
      }

      // Harman Kardon is gated by AudioUtils rather than by a cached flag, so it is re-read on
      // every refresh.
      if (!AudioUtils.isHarmanKardonEnabled()) {
         int index = values.indexOf("harmankardon");
         if (index >= 0) {
            Log.d(TAG, "refreshSelectedEffect(): !isHarmanAvailable remove " + values.get(index));
            titles.remove(index);
            values.remove(index);
         }
      }

      String[] entries = new String[titles.size()];
      String[] entryValues = new String[values.size()];
      titles.toArray(entries);
      values.toArray(entryValues);

      mEffectSelection.setEntries(entries);
      mEffectSelection.setEntryValues(entryValues);
      // Priority is Dolby, then Torrera, then none; "harmankardon" is never chosen here even when
      // it is listed.
      String effect = "none";
      if (isDolbyActive) {
         effect = "dolby";
      } else if (isTorreraActive) {
         effect = "torrera";
      }
      if (isDolbyActive && isTorreraActive) {
         Log.e(TAG, "Error both effect enabled!!!");
      }
      Log.d(TAG, "getEnabledEffect(): " + effect);
      // Sends a MiSight event when no headset is on and neither effect is active.
      if (!HeadsetUtils.isHeadsetOn(mContext) && !isDolbyActive && !isTorreraActive) {
         MiSightEvent event = new MiSightEvent(906007051);
         event.addParam("errorEffectUI", "Error_ui");
         MiSight.sendEvent(event);
      }

      // The value can be missing from the entries, for example "none" after it was removed as
      // unavailable.
      mEffectSelection.setValue(effect);
   }

   private void refreshOptimizeEffect() {
      Log.d(TAG, "refreshOptimizeEffect");
      boolean isGeqVisible = isDolbyActive || isTorreraActive;
      boolean isHeadsetOn = HeadsetUtils.isHeadsetOn(mContext);
      Log.d(TAG, "refreshOptimizeEffect GeqVisible: " + isGeqVisible + " HeadsetOn: " + isHeadsetOn);

      // The title shows Dolby settings when Dolby is active, even if Torrera is active too.
      if (isDolbyActive || isTorreraActive) {
         mOptimizeCategory.setVisible(true);
         mOptimizeCategory.setTitle(
                 isDolbyActive ? getResources().getString(R.string.dolby_dax_setting) :
                         getResources().getString(R.string.torrera_effect_setting));
      } else {
         mOptimizeCategory.setVisible(false);
      }
      if (isGeqVisible) {
         // The stored GEQ id is used directly as an array index, so it must lie within
         // dax_geq_select_text.
         int selectedIndex = TorreRaPreferences.getInstance(mContext).getSelectGeqId();
         String[] geqSelects = getResources().getStringArray(R.array.dax_geq_select_text);
         mDaxGepEntrance.setText(geqSelects[selectedIndex]);
      }
      mDaxGepEntrance.setVisible(isGeqVisible);
      // Both entries need Torrera active and a headset on; isTablet picks which one shows.
      mTorreraCustomizedSound.setVisible(isTorreraActive && isHeadsetOn && isTablet);
      mSoundId.setVisible(isTorreraActive && isHeadsetOn && !isTablet);
      // Without super effect support the entrance is hidden and the remaining steps are skipped.
      if (!isSuperEffectSupported) {
         mSuperEffectEntrance.setVisible(false);
         return;
      }
      String[] superEffects = getResources().getStringArray(R.array.super_effect_select_text);
      int superEffectId = TorreRaPreferences.getInstance(getContext()).getSelectSpeffectId();
      // Spatial audio forces entry 2. A stored 2 without spatial audio falls back to entry 0, for
      // example stored 2 with spatial off shows entry 0.
      if (isSpatialActive) {
         superEffectId = 2;
      } else if (superEffectId == 2 && !isSpatialActive) {
         superEffectId = 0;
      }
      mSuperEffectEntrance.setText(superEffects[superEffectId]);
      // Dolby alone: the super effect entrance replaces the GEQ entrance. Torrera alone: it is
      // hidden. Both or neither: its visibility is left unchanged.
      if (isDolbyActive && !isTorreraActive) {
         mDaxGepEntrance.setVisible(false);
         mSuperEffectEntrance.setVisible(true);
      } else if (!isDolbyActive && isTorreraActive) {
         mSuperEffectEntrance.setVisible(false);
      }
      Log.d(TAG, "refreshOptimizeEffect superEffectId: " + superEffectId +
              " text: " + superEffects[superEffectId]);
   }

}
