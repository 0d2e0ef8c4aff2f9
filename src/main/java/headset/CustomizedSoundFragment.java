/*
 * Shows a screen of sound-compensation profiles and applies the chosen one to the headset audio.
 * The screen has three built-in profiles and any saved in CustomizedSoundDbMaster, all in one
 * exclusive radio group that shares selectedModelId with applyModel and TorreRaPreferences. On
 * create, the stored id is read first, then findPreferences and initPreferences build the group
 * and apply the current model. A long press on a saved item opens an edit action mode that swaps
 * the radio items for checkboxes to rename, delete or select all; when it ends, resetEditState
 * rebuilds the radios. A headset receiver, registered in onResume and unregistered in onPause,
 * enables or disables the controls, and onActivityResult adds or updates profiles returned by the
 * test screen.
 */
package headset;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.torrera.R;
import com.miui.torrera.StartTestSoundTipActivity;
import com.miui.torrera.view.NameTextWatcher;
import com.miui.torrera.view.RadioButtonCanClickPreference;
import com.miui.torrera.view.SoundCheckBoxPreference;
import com.miui.torrera.view.SoundItemClickListener;

import java.util.ArrayList;
import java.util.List;

import audio.model.CustomizedSoundModel;
import app.audio.AudioUtils;
import app.audio.TorreRaModel;
import app.audio.TorreRaPreferences;
import app.audio.MqsReporter;
import torrera.db.CustomizedSoundDbMaster;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.BottomButtonBar;
import miuix.appcompat.app.AlertDialog;

import preference.dialog.BasePreferenceFragment;

import scroll.ScrollUtils;

/**
 * Owns a fragment-wide radio group: radioPreferences holds the three presets first, then any saved
 * profiles, and selectRadioPreference unchecks every other member so only one stays checked.
 */
public class CustomizedSoundFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

  private static final String TAG = "CustomizedSoundFragment";
  private static final String CATEGORY_MY_SOUND = "my_sound_category";
  /**
   * The negative ids mark the three preset models, which never come from the database;
   * deleteCheckedModels falls back to MODEL_ID_BELOW_THIRTY when the current profile is deleted.
   */
  private static final long MODEL_ID_BELOW_THIRTY = -1001L;
  private static final long MODEL_ID_THIRTY_TO_SIXTY = -1002L;
  private static final long MODEL_ID_UPPER_SIXTY = -1003L;
  /**
   * Each preset uses its string for both the left and the right ear in initPreferences.
   */
  private static final String MODEL_BELOW_THIRTY_DATA = "-42,-42,-42,-42,-39,-36";
  private static final String MODEL_THIRTY_TO_SIXTY_DATA = "-42,-42,-42,-42,-36,-33";
  private static final String MODEL_UPPER_SIXTY_DATA = "-42,-42,-42,-42,-33,-30";

  /**
   * Set in onAttach, so it is null before the fragment is attached; every database, preference and
   * dialog call below uses it.
   */
  AppCompatActivity activity;

  private CheckBoxPreference openSwitch;
  private PreferenceCategory soundExampleCategory;
  private PreferenceCategory mySoundCategory;

  /**
   * Ordered presets-first; findSelectedModel scans it for the payload whose error code equals
   * selectedModelId, and resetRadioList cuts it back to the three presets.
   */
  private List<RadioButtonCanClickPreference> radioPreferences = new ArrayList<>();
  /**
   * Ids of saved profiles already added as radio items; addRadioItem refuses a model whose id is
   * here, and resetRadioList clears it so the items can be rebuilt.
   */
  private List<Long> addedModelIds = new ArrayList<>();
  /**
   * Checkbox items ticked during edit mode, in the order they were ticked; showRenameDialog edits
   * only the first entry, and its size drives the action-mode title and menu state.
   */
  List<SoundCheckBoxPreference> selectedPreferences = new ArrayList<>();

  // default sound
  private RadioButtonCanClickPreference belowThirtyPref;
  private RadioButtonCanClickPreference thirtyToSixtyPref;
  private RadioButtonCanClickPreference upperSixtyPref;

  private BottomButtonBar addSoundMenu;

  /**
   * Only a starting value; onCreatePreferences replaces it with the stored id before any item is
   * built, and applyModel updates it after a successful apply.
   */
  private long selectedModelId = MODEL_ID_BELOW_THIRTY;

  private int editState = 0;

  /**
   * Inflated once in onCreateView and returned again on later calls, so the bottom bar and
   * preference container are not added twice.
   */
  private View rootView;

   /**
    * Non-null only between onCreateActionMode and onDestroyActionMode; dialogs and onPause finish
    * it when present, and otherwise call resetEditState directly.
    */
   ActionMode actionMode;
   /**
    * Stops a second long press from opening another action mode; resetEditState clears it.
    */
   boolean isEditActionMode = false;
   /**
    * Read and then set to true by getSelectAllIcon; addCheckItem sets it false after pre-ticking
    * an item, so the next icon shown is select-all even if that one item is every item.
    */
   private boolean allSelected;
   /**
    * judgeDialogShow is true while a rename or delete dialog is pending, and resetEditState then
    * keeps the current selection instead of reloading; bluetoothOn holds the last known Bluetooth
    * headset state.
    */
   boolean judgeDialogShow, bluetoothOn;

  /**
   * Request code 1001 is treated as adding a new profile in onActivityResult.
   */
  private View.OnClickListener addSoundClickListener = v -> {
    Intent intent = StartTestSoundTipActivity.createIntent(activity);
    startActivityForResult(intent, 1001);
  };

  /**
   * Only saved profiles get this callback in addRadioItem, so the presets cannot open edit mode.
   */
  private RadioButtonCanClickPreference.LongClickCallback radioLongClickListener = (preference) -> {
    judgeDialogShow = false;
    if (isEditActionMode) {
      Log.d(TAG, "onLongClick: an editActionMenu is already opened, isEditActionMode "
          + isEditActionMode);
      return;
    }
    isEditActionMode = true;
    startEditActionMode(preference);
  };

  /**
   * Removes the category's items but keeps the category itself, unlike removeMySoundCategory.
   */
  private void clearMySoundPreferences() {
    if (mySoundCategory != null) {
      mySoundCategory.removeAll();
    }
  }

  /**
   * Leaves only the three presets in the group and forgets the saved ids, so addRadioItem will
   * accept every database model again on the next load.
   */
  private void resetRadioList() {
    radioPreferences.clear();
    addedModelIds.clear();
    radioPreferences.add(belowThirtyPref);
    radioPreferences.add(thirtyToSixtyPref);
    radioPreferences.add(upperSixtyPref);
  }

  /**
   * Creates the saved-profiles category lazily on first use, since it is removed when it becomes
   * empty.
   */
  private void ensureMySoundCategory() {
    if (mySoundCategory == null) {
      PreferenceScreen preferenceScreen = getPreferenceScreen();
      mySoundCategory = new PreferenceCategory(activity);
      mySoundCategory.setTitle(R.string.music_sound_for_mine);
      mySoundCategory.setKey(CATEGORY_MY_SOUND);
      preferenceScreen.addPreference(mySoundCategory);
    }
  }

  /**
   * Picks the deselect-all icon only when the flag was already set and every item is ticked; for
   * example, with three items and three ticked on a second call it returns deselect-all, otherwise
   * select-all, with the dark or light variant chosen by isDarkMode.
   */
  private int getSelectAllIcon() {
    int icon;
    if (allSelected && isAllSelected()) {
      icon =
          isDarkMode(getContext())
              ? R.drawable.miuix_appcompat_action_mode_title_button_deselect_all_dark
              : R.drawable.miuix_appcompat_action_mode_title_button_deselect_all_light;
    } else {
      icon =
          isDarkMode(getContext())
              ? R.drawable.miuix_appcompat_action_mode_title_button_select_all_dark
              : R.drawable.miuix_appcompat_action_mode_title_button_select_all_light;
    }
    allSelected = true;
    return icon;
  }

  /**
   * Masks uiMode with UI_MODE_NIGHT_MASK so only the night bits are compared, ignoring the UI mode
   * type bits.
   */
  private boolean isDarkMode(Context context) {
    return (context.getResources().getConfiguration().uiMode
        & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
  }

  /**
   * Returns null when no item's error code matches selectedModelId, such as after its profile has
   * been removed; applyModel does nothing for null.
   */
  private CustomizedSoundModel findSelectedModel() {
    for (RadioButtonCanClickPreference preference : radioPreferences) {
      CustomizedSoundModel model = (CustomizedSoundModel) preference.getPayload();
      if (model.getErrorCode() == selectedModelId) {
        return model;
      }
    }
    return null;
  }

  private TorreRaModel getCompensationManager() {
    return TorreRaModel.getInstance();
  }

  /**
   * The switch state comes from the audio manager, not from saved preference data, and each preset
   * is checked only if its id equals the stored selectedModelId.
   */
  private void initPreferences() {
    openSwitch.setChecked(getCompensationManager().getEarsCompensationOn() == 1);
    openSwitch.setOnPreferenceChangeListener(this);

    // The preset model gets the same data for both ears and takes its name from the title set in
    // findPreferences, so findPreferences must run first.
    CustomizedSoundModel belowThirtyModel = new CustomizedSoundModel();
    belowThirtyModel.setErrorCode(MODEL_ID_BELOW_THIRTY);
    belowThirtyModel.setLeftEaresData(MODEL_BELOW_THIRTY_DATA);
    belowThirtyModel.setRightEaresData(MODEL_BELOW_THIRTY_DATA);
    belowThirtyModel.setName(belowThirtyPref.getTitle().toString());
    belowThirtyPref.setChecked(belowThirtyModel.getErrorCode() == selectedModelId);
    belowThirtyPref.setDefaultValue(belowThirtyModel.getErrorCode() == selectedModelId);
    belowThirtyPref.setClickCallback(new SoundItemClickListener(activity,
        this, belowThirtyModel));
    belowThirtyPref.setOnPreferenceChangeListener(this);
    belowThirtyPref.setPayload(belowThirtyModel);
    radioPreferences.add(belowThirtyPref);

    CustomizedSoundModel thirtyToSixtyModel = new CustomizedSoundModel();
    thirtyToSixtyModel.setErrorCode(MODEL_ID_THIRTY_TO_SIXTY);
    thirtyToSixtyModel.setLeftEaresData(MODEL_THIRTY_TO_SIXTY_DATA);
    thirtyToSixtyModel.setRightEaresData(MODEL_THIRTY_TO_SIXTY_DATA);
    thirtyToSixtyModel.setName(thirtyToSixtyPref.getTitle().toString());
    thirtyToSixtyPref.setChecked(thirtyToSixtyModel.getErrorCode() == selectedModelId);
    thirtyToSixtyPref.setDefaultValue(thirtyToSixtyModel.getErrorCode() == selectedModelId);
    thirtyToSixtyPref.setClickCallback(new SoundItemClickListener(activity,
            this, thirtyToSixtyModel));
    thirtyToSixtyPref.setOnPreferenceChangeListener(this);
    thirtyToSixtyPref.setPayload(thirtyToSixtyModel);
    radioPreferences.add(thirtyToSixtyPref);

    CustomizedSoundModel upperSixtyModel = new CustomizedSoundModel();
    upperSixtyModel.setErrorCode(MODEL_ID_UPPER_SIXTY);
    upperSixtyModel.setLeftEaresData(MODEL_UPPER_SIXTY_DATA);
    upperSixtyModel.setRightEaresData(MODEL_UPPER_SIXTY_DATA);
    upperSixtyModel.setName(upperSixtyPref.getTitle().toString());
    upperSixtyPref.setChecked(upperSixtyModel.getErrorCode() == selectedModelId);
    upperSixtyPref.setDefaultValue(upperSixtyModel.getErrorCode() == selectedModelId);
    upperSixtyPref.setClickCallback(new SoundItemClickListener(activity,
            this, upperSixtyModel));
    upperSixtyPref.setOnPreferenceChangeListener(this);
    upperSixtyPref.setPayload(upperSixtyModel);
    radioPreferences.add(upperSixtyPref);

    // The presets must already be in radioPreferences here, so findSelectedModel can find a stored
    // preset id as well as a saved one.
    loadModelPreferences();

    // Re-sends the stored profile to the audio manager on screen creation; applyModel skips it
    // while compensation is off.
    CustomizedSoundModel currentModel = findSelectedModel();
    applyModel(currentModel);
  }

  /**
   * Fills the preset titles with the age bounds 30 and 60; the casts require the XML keys to map
   * to these preference classes.
   */
  private void findPreferences() {
    openSwitch = (CheckBoxPreference) findPreference("open_customized_sound");
    belowThirtyPref = (RadioButtonCanClickPreference) findPreference("below_thirty_years");
    belowThirtyPref.setTitle(
        String.format(getResources().getString(R.string.music_below_thirty_years), 30));
    thirtyToSixtyPref =
        (RadioButtonCanClickPreference) findPreference("thirty_to_sixty_years");
    thirtyToSixtyPref.setTitle(
        String.format(getResources().getString(R.string.music_thirty_to_sixty_years, 30, 60)));
    upperSixtyPref = (RadioButtonCanClickPreference) findPreference("upper_sixty_years");
    upperSixtyPref.setTitle(
        String.format(getResources().getString(R.string.music_upper_sixty_years, 60)));
    soundExampleCategory = (PreferenceCategory) findPreference("sound_example_category");
  }

  /**
   * Only unchecks the others; callers check the chosen item themselves after this returns, since
   * the change listeners return false.
   */
  private void selectRadioPreference(RadioButtonCanClickPreference radioPreference) {
    for (RadioButtonCanClickPreference other : radioPreferences) {
      if (other != radioPreference) {
        other.setChecked(false);
      }
    }
    CustomizedSoundModel model = (CustomizedSoundModel) radioPreference.getPayload();
    applyModel(model);
  }

  /**
   * Clearing the field lets ensureMySoundCategory build a fresh category next time.
   */
  private void removeMySoundCategory() {
    if (mySoundCategory != null) {
      PreferenceScreen preferenceScreen = getPreferenceScreen();
      preferenceScreen.removePreference(mySoundCategory);
    }
    mySoundCategory = null;
  }

  /**
   * Does nothing unless compensation is on; the model's level goes to
   * setEarsCompensationEqExample, and only level 0 also pushes the per-ear value arrays. The
   * selection is recorded and persisted only when that call returns true, so a failure or
   * exception keeps the previous selectedModelId.
   */
  private void applyModel(CustomizedSoundModel model) {
    TorreRaModel manager = getCompensationManager();
    if (model != null && manager.getEarsCompensationOn() == 1) {
      try {
        int level = model.getErrorCodeLevel();
        if (manager.setEarsCompensationEqExample(level)) {
          if (level == 0) {
            float[] leftValueArrayFloat = model.getLeftEaresValues();
            float[] rightValueArrayFloat = model.getRightEaresValues();
            Log.i(TAG, "leftValueArrayFloat = " + model.getLeftEaresData());
            Log.i(TAG, "rightValueArrayFloat = " + model.getRightEaresData());
            // The array length is passed along, so each ear gets as many values as its data string
            // holds.
            manager.setEarsCompensationAllEqLeft(leftValueArrayFloat,
                    leftValueArrayFloat.length);
            manager.setEarsCompensationAllEqRight(rightValueArrayFloat,
                    rightValueArrayFloat.length);
          }
          selectedModelId = model.getErrorCode();
          TorreRaPreferences.getInstance(activity).setSelectCustomizedSoundId(selectedModelId);
        }
      } catch (Exception e) {
        Log.e(TAG, "setEarsCompensationEQ error = " + e.getMessage());
      }
    }
  }

  /**
   * Stores the model on the item whose id matches and selects it, or applies it again if that item
   * is already checked. It stops at the first match,
   * and an unknown id or a null model changes nothing.
   */
  private void updateModelItem(CustomizedSoundModel model) {
    if (model != null) {
      Log.d(TAG, "updateItem: update sound to " + model.getErrorCode());
      for (RadioButtonCanClickPreference pref : radioPreferences) {
        if (pref != null && pref.getPayload() != null) {
          CustomizedSoundModel oldModel = (CustomizedSoundModel) pref.getPayload();
          if (oldModel.getErrorCode() == model.getErrorCode()) {
            pref.setPayload(model);
            // An unchecked item goes through selectRadioPreference, which unchecks the rest and
            // applies the model; an already checked one only needs the new payload applied.
            if (!pref.isChecked()) {
              selectRadioPreference(pref);
              pref.setChecked(true);
            } else {
              applyModel(model);
            }
            return;
          }
        }
      }
    }
  }

  /**
   * Null is ignored, so addRadioItem's or addCheckItem's result can be passed straight in.
   */
  private void addPreferenceToCategory(Preference pref) {
    if (pref == null) {
      return;
    }
    ensureMySoundCategory();
    mySoundCategory.addPreference(pref);
  }

  /**
   * Enables controls only with a wired headset, or with Torrera Bluetooth enabled and bluetoothOn
   * set; the profile list also needs the switch on. Unless a dialog is pending, ticks are dropped
   * and loadModelPreferences replaces the edit checkboxes with radio items.
   */
  protected void resetEditState() {
    boolean enable =
        HeadsetUtils.isWiredHeadsetOn(activity)
            || (AudioUtils.isTorreraBluetoothEnabled() && bluetoothOn);
    soundExampleCategory.setEnabled(enable && openSwitch.isChecked());
    openSwitch.setEnabled(enable);
    Log.d(TAG, "mIsjudgeDialogShow: " + judgeDialogShow);
    if (!judgeDialogShow) {
      // ensure all unselected
      selectedPreferences.clear();
      loadModelPreferences();
    }
    if (addSoundMenu != null) {
      // Button 0 is the add-sound button built in onCreateView, hidden by prepareEditMode.
      addSoundMenu.setButtonVisible(0, true);
    }
    isEditActionMode = false;
  }

  /**
   * Only items both in selectedPreferences and still checked are removed; if the active profile is
   * among them, the stored id is cleared and the first preset becomes selected with level 1.
   * Database rows go in one call, and an emptied category is removed.
   */
  void deleteCheckedModels() {
    if (mySoundCategory != null) {
      List<Long> deletedIds = new ArrayList<>();
      for (SoundCheckBoxPreference pref : selectedPreferences) {
        if (pref != null && pref.isChecked()) {
          CustomizedSoundModel model = (CustomizedSoundModel) pref.getPayload();
          if (model != null) {
            deletedIds.add(model.getErrorCode());
          }
          mySoundCategory.removePreference(pref);
        }
      }

      // Skipping when nothing was checked avoids touching the stored selection and database.
      if (!deletedIds.isEmpty()) {
        if (deletedIds.contains(selectedModelId)) {
          TorreRaPreferences.getInstance(activity).clearSelectCustomizedSoundId();
          selectedModelId = MODEL_ID_BELOW_THIRTY;
          belowThirtyPref.setChecked(true);
          belowThirtyPref.setDefaultValue(true);
          getCompensationManager().setEarsCompensationEqExample(1);
        }
        CustomizedSoundDbMaster.getInstance().deleteCustomizedSounds(activity, deletedIds);
      }
      selectedPreferences.clear();

      if (mySoundCategory.getPreferenceCount() <= 0) {
        removeMySoundCategory();
      }
    }
  }

  /**
   * Turns the saved profiles into checkboxes for editing: controls are disabled, the add button
   * hidden, the radio list cut back to the presets, and each database model added unticked except
   * the long-pressed one. It runs each time the action mode is prepared, rebuilding the list every
   * time.
   */
  protected void prepareEditMode(RadioButtonCanClickPreference radioPreference) {
    soundExampleCategory.setEnabled(false);
    openSwitch.setEnabled(false);
    if (addSoundMenu != null) {
      addSoundMenu.setButtonVisible(0, false);
    }

    CustomizedSoundModel defaultSelection = (CustomizedSoundModel) radioPreference.getPayload();

    clearMySoundPreferences();
    resetRadioList();
    selectedPreferences.clear();

    List<CustomizedSoundModel> list =
            CustomizedSoundDbMaster.getInstance().queryCustomizedSounds(activity);

    if (list != null && !list.isEmpty()) {
      for (CustomizedSoundModel model : list) {
        addCheckItem(model, defaultSelection.getErrorCode() == model.getErrorCode());
      }
    }
    updateActionModeTitle();
  }

  /**
   * False when the category is missing or empty, so select-all never reports true for zero items.
   */
  public boolean isAllSelected() {
    if (mySoundCategory == null) {
      return false;
    }
    return mySoundCategory.getPreferenceCount() != 0
            && mySoundCategory.getPreferenceCount() == selectedPreferences.size();
  }

  /**
   * Renames the first ticked profile; the save button's listener is attached after show() so an
   * empty or too long name keeps the dialog open rather than closing it.
   */
  protected void showRenameDialog() {
    if (selectedPreferences.isEmpty()) {
      return;
    }
    final SoundCheckBoxPreference firstPref = selectedPreferences.get(0);
    if (firstPref == null || firstPref.getPayload() == null) {
      return;
    }

    final CustomizedSoundModel model = (CustomizedSoundModel) firstPref.getPayload();

    Context dialogContext = new ContextThemeWrapper(activity, R.style.Theme_Light);
    LayoutInflater inflater = LayoutInflater.from(dialogContext);
    View view = inflater.inflate(R.layout.rename_dialog_layout, null);
    final EditText editText = view.findViewById(R.id.name_sound_txt);
    // The current name is shown as a hint, so the field starts empty and an untouched save is
    // rejected by the empty check.
    editText.setHint(model.getName());
    editText.addTextChangedListener(new NameTextWatcher(editText));

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder
            .setTitle(R.string.music_rename_for_sound)
            .setView(view)
            .setCancelable(false)
            .setPositiveButton(R.string.music_save, null)
            .setNegativeButton(
                    R.string.eq_cancel,
                    (dialogInterface, which) -> {
                      // Clearing the flag first lets resetEditState, reached through
                      // actionMode.finish and onDestroyActionMode, reload the radio list.
                      judgeDialogShow = false;
                      if (actionMode != null) {
                        actionMode.finish();
                      } else {
                        resetEditState();
                      }
                    });
    final AlertDialog dialog = builder.create();
    dialog.show();
    Button btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    btnOk.setOnClickListener(
            v -> {
              judgeDialogShow = false;
              final String newName = editText.getText().toString();
              // reject empty
              if (TextUtils.isEmpty(newName)) {
                return;
              }

              // Names over 25 characters get an inline error and are not saved, for example a
              // 26-character name.
              if (newName.length() > 25) {
                editText.setError(
                    getResources()
                        .getQuantityString(R.plurals.rename_error_longer_effect_name, 25, 25));
                return;
              }
              // change name and save
              model.setName(newName);
              firstPref.setTitle(newName);
              CustomizedSoundDbMaster.getInstance().updateCustomizedSound(activity, model);

              if (actionMode != null) {
                actionMode.finish();
              } else {
                resetEditState();
              }
              dialog.dismiss();
            });
  }

  /**
   * If every item is ticked, all are unticked and the list cleared; otherwise only unticked items
   * are ticked and appended, so nothing is listed twice. For example, with 3 items and 1 ticked,
   * the other 2 are ticked and the list grows to 3.
   */
  protected void toggleSelectAll() {
    if (mySoundCategory == null) {
      return;
    }

    int total = mySoundCategory.getPreferenceCount();
    if (total == selectedPreferences.size()) {
      // select nothing
      selectedPreferences.clear();
      for (int i = 0; i < total; i++) {
        // The cast relies on the category holding only checkboxes, which is true while edit mode
        // is open.
        SoundCheckBoxPreference pref = (SoundCheckBoxPreference) mySoundCategory.getPreference(i);
        if (pref != null && pref.isChecked()) {
          pref.setChecked(false);
          pref.setDefaultValue(false);
        }
      }
    } else {
      // select all
      List<SoundCheckBoxPreference> modified = new ArrayList<>();
      for (int i = 0; i < total; i++) {
        SoundCheckBoxPreference pref = (SoundCheckBoxPreference) mySoundCategory.getPreference(i);
        if (pref != null && !pref.isChecked()) {
          pref.setChecked(true);
          pref.setDefaultValue(true);
          modified.add(pref);
        }
      }
      // add new item
      selectedPreferences.addAll(modified);
    }
    updateActionModeTitle();
  }

  /**
   * Confirming deletes the ticked profiles and leaves edit mode; cancelling leaves edit mode
   * without deleting, while dismissing with back only clears the flag and keeps edit mode open.
   */
  protected void showDeleteDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder
            .setTitle(R.string.music_delete_sound_title)
            .setMessage(R.string.music_sure_to_delete_sound_msg)
            .setPositiveButton(
                    R.string.eq_ok,
                    (dialogInterface, which) -> {
                      judgeDialogShow = false;
                      deleteCheckedModels();

                      // Refreshes the title and menu for the now empty selection before the action
                      // mode is finished.
                      updateActionModeTitle();

                      if (actionMode != null) {
                        actionMode.finish();
                      } else {
                        resetEditState();
                      }
                    })
            .setNegativeButton(
                    R.string.eq_cancel,
                    (dialogInterface, which) -> {
                      judgeDialogShow = false;
                      if (actionMode != null) {
                        actionMode.finish();
                      } else {
                        resetEditState();
                      }
                    });
    AlertDialog deleteDialog = builder.create();
    deleteDialog.setOnCancelListener(dialogInterface -> judgeDialogShow = false);
    deleteDialog.show();
  }

  /**
   * The long-pressed item is kept by the callback so prepareEditMode can pre-tick its profile.
   */
  void startEditActionMode(RadioButtonCanClickPreference radioPreference) {
    activity.startActionMode(
            new ActionMode.Callback() {
              @Override
              public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.action_menu, menu);
                updateActionModeTitle();
                return true;
              }

              @Override
              public void onDestroyActionMode(ActionMode mode) {
                // Runs however the mode ends, including finish() from dialogs and onPause, so the
                // radio list is restored before actionMode is cleared.
                resetEditState();
                actionMode = null;
              }

              // Called when the user selects a contextual menu item
              @Override
              public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // button1 and button2 are the cancel and select-all title buttons set in
                // updateActionModeTitle.
                if (item.getItemId() == android.R.id.button1) {
                  mode.finish();
                } else if (item.getItemId() == android.R.id.button2) {
                  toggleSelectAll();
                } else if (item.getItemId() == R.id.action_edit) {
                  judgeDialogShow = true;
                  showRenameDialog();
                } else if (item.getItemId() == R.id.action_delete) {
                  judgeDialogShow = true;
                  showDeleteDialog();
                }
                return true;
              }

              @Override
              public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                prepareEditMode(radioPreference);
                return true;
              }
            });
  }

  /**
   * Shows a count of ticked items, for example 2 gives the plural string formatted with 2, and
   * resets both title buttons; it does nothing when no action mode is open.
   */
  public void updateActionModeTitle() {
    if (actionMode != null) {
      int n_check = selectedPreferences.size();
      Resources res = getResources();
      if (n_check == 0) {
        actionMode.setTitle(res.getString(R.string.miuix_appcompat_select_item));
      } else {
        String numSelectedString =
                res.getQuantityString(R.plurals.miuix_appcompat_items_selected, n_check);
        actionMode.setTitle(String.format(numSelectedString, n_check));
      }

      ((miuix.view.EditActionMode) actionMode)
              .setButton(
                      android.R.id.button1,
                      null,
                      isDarkMode(getContext())
                              ? R.drawable.miuix_appcompat_action_mode_title_button_cancel_dark
                              : R.drawable.miuix_appcompat_action_mode_title_button_cancel_light);

      ((miuix.view.EditActionMode) actionMode)
              .setButton(android.R.id.button2, null, getSelectAllIcon());

      // disable rename when selection not one
      if (actionMode.getMenu().size() > 1) {
        MenuItem renameMenu = actionMode.getMenu().getItem(0);
        MenuItem deleteMenu = actionMode.getMenu().getItem(1);
        if (renameMenu != null) {
          renameMenu.setEnabled(n_check == 1);
        }
        if (deleteMenu != null) {
          deleteMenu.setEnabled(n_check != 0);
        }
      }
    }
  }

  /**
   * Integer.MIN_VALUE means the Bluetooth state is unknown, so it is queried here; any other value
   * is a broadcast state whose bluetoothOn the receiver has already set. For example, with no
   * wired headset, Bluetooth enabled and a connected state, enable is true and the controls follow
   * the switch.
   */
  protected void updateHeadsetState(int bluetoothState) {
    if (bluetoothState == Integer.MIN_VALUE) {
      bluetoothOn = HeadsetUtils.isBluetoothHeadsetOn(activity);
    }
    boolean enable =
        HeadsetUtils.isWiredHeadsetOn(activity)
            || (AudioUtils.isTorreraBluetoothEnabled() && bluetoothOn);
    openSwitch.setEnabled(enable);

    boolean isOpen = openSwitch.isChecked();

    soundExampleCategory.setEnabled(enable && isOpen);
    if (mySoundCategory != null) {
      mySoundCategory.setEnabled(enable && isOpen);
    }
    if (addSoundMenu != null) {
      addSoundMenu.setButtonEnabled(0, enable && isOpen);
    }
    // The toast appears only when there is no headset and the state is unknown or
    // disconnected. Connecting and disconnecting broadcasts stay silent.
    if (!enable && (bluetoothState == BluetoothProfile.STATE_DISCONNECTED || bluetoothState == Integer.MIN_VALUE)) {
      Toast.makeText(activity, R.string.music_please_input_head_set, Toast.LENGTH_SHORT).show();
    }
  }

      /**
       * Pads the list's bottom by the new inset so its last items can scroll above it.
       */
      @Override
      public void onContentInsetChanged(Rect rect) {
          super.onContentInsetChanged(rect);
          if (recyclerView != null) {
              ScrollUtils.applyBottomInset(recyclerView, rect.bottom);
          }
      }

      /**
       * Captured in onCreateRecyclerView so inset changes can be applied to it.
       */
      private RecyclerView recyclerView;

      @Override
      public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
          recyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState);
          return recyclerView;
      }

  /**
   * The current profile is applied again before the result is checked, so it is re-sent even when
   * the screen was cancelled. A missing result model falls back to the current one.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.d(
        TAG,
        String.format("onActivityResult: requestCode %d  resultCode %d", requestCode, resultCode));
    CustomizedSoundModel currentModel = findSelectedModel();
    applyModel(currentModel);

    if (resultCode != Activity.RESULT_OK || data == null) {
      return;
    }

    CustomizedSoundModel resultModel =
        data.getParcelableExtra("CUSTOMIZED_MODEL");
    if (resultModel == null) {
      resultModel = currentModel;
    }

    // Compensation is switched on first because applyModel only acts when the manager reports it
    // on.
    getCompensationManager().setEarsCompensationOn(1);

    // For 1001, addRadioItem returns null when the id is already listed, so that profile is
    // updated in place instead.
    if (requestCode == 1001) {
        // add new model
        RadioButtonCanClickPreference radioPref = addRadioItem(resultModel);
        if (radioPref != null) {
          // The new item is applied and checked only when the result asks for it.
          if (data.getBooleanExtra("APPLAY_TEST", false)) {
              selectRadioPreference(radioPref);
              radioPref.setChecked(true);
          }
        } else {
          updateModelItem(resultModel);
        }
    } else if (requestCode == 1002) {
      // modify current model
        updateModelItem(resultModel);
    } else {
      Log.e(TAG, "no such tag");
    }
  }

  /**
   * The cast throws ClassCastException if the host activity is not an AppCompatActivity.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    activity = (AppCompatActivity) context;
  }

  /**
   * The stored id must be read before findPreferences and initPreferences, since they check items
   * against it.
   */
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    setPreferencesFromResource(R.xml.music_customized_sound_fragment, rootKey);
    selectedModelId = TorreRaPreferences.getInstance(activity).getSelectCustomizedSoundId();

    findPreferences();
    initPreferences();

    MqsReporter.saveCusSoundStatus(openSwitch.isChecked());
  }

  /**
   * Inflated once and reused; the preference list is placed inside the custom layout, and the
   * bottom bar's button 0 is what other methods show, hide or enable.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (rootView == null) {
      rootView =
              inflater.inflate(R.layout.music_modify_sound_layout, container, false);
      ViewGroup preferencesContainer = rootView.findViewById(R.id.prefs_container);
      preferencesContainer.addView(super.onCreateView(inflater, container, savedInstanceState));
      addSoundMenu =
              BottomButtonBar.builder()
                      .addButton(0, getString(R.string.music_add_my_sound), addSoundClickListener)
                      .build();
      setBottomButtonBar(addSoundMenu);
    }
    return rootView;
  }

  /**
   * Both onPause and onDestroy release the audio manager.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (getCompensationManager() != null) {
      getCompensationManager().release();
    }
  }

  /**
   * Finishing the action mode here restores the radio list, and the receiver registered in
   * onResume is unregistered to keep the pair balanced.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (actionMode != null) {
      actionMode.finish();
    }
    activity.unregisterReceiver(headsetReceiver);
    if (getCompensationManager() != null) {
      getCompensationManager().release();
    }
  }

  /**
   * The switch returns true so its new value is accepted; radio items return false and are checked
   * by the code, keeping the group exclusive.
   */
  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    if (preference == openSwitch) {
      boolean checked = (boolean) newValue;
      openSwitch.setChecked(checked);
      // Runs after setChecked so the profile list is enabled or disabled by the new switch value.
      updateHeadsetState(Integer.MIN_VALUE);

      getCompensationManager().setEarsCompensationOn(checked ? 1 : 0);
      if (checked) {
        CustomizedSoundModel currentModel = findSelectedModel();
        applyModel(currentModel);
      }
      Log.i(TAG, "set eare on value " + newValue);
      return true;
    } else {
      if (preference instanceof RadioButtonCanClickPreference) {
        RadioButtonCanClickPreference radioPref =
            (RadioButtonCanClickPreference) preference;
        selectRadioPreference(radioPref);
        radioPref.setChecked(true);
        return false;
      }
    }
    return false;
  }

  /**
   * Registering on each resume pairs with the unregister in onPause; the first update passes
   * Integer.MIN_VALUE so the Bluetooth state is queried.
   */
  @Override
  public void onResume() {
    super.onResume();
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_HEADSET_PLUG);
    filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
    filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
    filter.addAction("android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED");
    activity.registerReceiver(headsetReceiver, filter, Context.RECEIVER_EXPORTED);
    updateHeadsetState(Integer.MIN_VALUE);
  }

  @Override
  public void onStop() {
    super.onStop();
    MqsReporter.saveCusSoundStatus(openSwitch.isChecked());
  }

  /**
   * A wired plug event makes updateHeadsetState query Bluetooth; an A2DP or LE Audio event sets
   * bluetoothOn from its state first.
   */
  private final BroadcastReceiver headsetReceiver =
          new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
              String action = intent.getAction();
              Log.i(TAG, "onReceive, action=" + action);
              if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                updateHeadsetState(Integer.MIN_VALUE);
              }
              if ("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action)
                      || "android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED".equals(action)) {
                // A missing extra yields Integer.MIN_VALUE, which makes updateHeadsetState query
                // Bluetooth itself.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, Integer.MIN_VALUE);
                // Only STATE_CONNECTED counts as on; for example, a connecting state gives false
                // and, not being disconnected, shows no toast.
                bluetoothOn = state == BluetoothProfile.STATE_CONNECTED;
                Log.d(TAG, "isBluetoothSetOn =" + bluetoothOn);
                updateHeadsetState(state);
              }
            }
          };

  /**
   * Adds one edit-mode checkbox; a pre-ticked item is recorded in selectedPreferences at once so
   * the title and menu count it.
   */
  public void addCheckItem(CustomizedSoundModel model, boolean defSelected) {

    if (model == null) {
      return;
    }

    SoundCheckBoxPreference checkPref = new SoundCheckBoxPreference(activity);
    checkPref.setTitle(model.getName());
    checkPref.setPayload(model);
    // The key joins the id and the name, for example id 5 and name Mine give 5Mine.
    checkPref.setKey(model.getErrorCode() + model.getName());
    checkPref.setOnPreferenceChangeListener(
            new Preference.OnPreferenceChangeListener() {
              @Override
              public boolean onPreferenceChange(Preference preference, Object newValue) {
                SoundCheckBoxPreference checkPref = (SoundCheckBoxPreference) preference;
                List<SoundCheckBoxPreference> modified = new ArrayList<>();
                modified.add(checkPref);
                // Toggles by hand and returns false so the framework does not set the value too;
                // selectedPreferences stays in step with the checkbox.
                if (!checkPref.isChecked()) {
                    checkPref.setChecked(true);
                    selectedPreferences.addAll(modified);
                } else {
                    checkPref.setChecked(false);
                    selectedPreferences.removeAll(modified);
                }
                updateActionModeTitle();
                return false;
              }
            });
    addPreferenceToCategory(checkPref);
    checkPref.setDefaultValue(defSelected);
    checkPref.setChecked(defSelected);
    if (defSelected) {
      selectedPreferences.add(checkPref);
      allSelected = false;
      updateActionModeTitle();
    }
  }

  /**
   * Rebuilds the saved-profile radios from the database; ids still in addedModelIds are skipped,
   * so items come back only after resetRadioList has cleared them.
   */
  public void loadModelPreferences() {
    clearMySoundPreferences();
    List<CustomizedSoundModel> list =
            CustomizedSoundDbMaster.getInstance().queryCustomizedSounds(activity);

    if (list != null && !list.isEmpty()) {
      for (CustomizedSoundModel model : list) {
        addRadioItem(model);
      }
    }
  }

  /**
   * Returns null for a null model or an id already listed, which onActivityResult treats as an
   * update; otherwise the new item joins the radio group, checked if its id is selected.
   */
  public RadioButtonCanClickPreference addRadioItem(CustomizedSoundModel model) {
    if (model == null || addedModelIds.contains(model.getErrorCode())) {
      Log.e(TAG, "addOnItem: won't do, model " + (model == null ? null : model.getErrorCode()));
      return null;
    }

    RadioButtonCanClickPreference radioPref = new RadioButtonCanClickPreference(
            getPreferenceManager().getContext());

    radioPref.setPayload(model);
    radioPref.setTitle(model.getName());
    // Not persisted, so the checked state lives only in selectedModelId and TorreRaPreferences.
    radioPref.setPersistent(false);
    radioPref.setChecked(model.getErrorCode() == selectedModelId);
    radioPref.setDefaultValue(model.getErrorCode() == selectedModelId);
    radioPref.setKey(model.getErrorCode() + model.getName());
    radioPref.setClickCallback(new SoundItemClickListener(activity,
            this, model));
    radioPref.setLongClickCallback(radioLongClickListener);
    radioPref.setOnPreferenceChangeListener(this);

    radioPreferences.add(radioPref);
    addedModelIds.add(model.getErrorCode());
    addPreferenceToCategory(radioPref);

    return radioPref;
  }
}
