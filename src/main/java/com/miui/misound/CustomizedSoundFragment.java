/*
 * Builds a settings screen with a switch for the ears-compensation state held by TorreRaModel,
 * three built-in example sounds and a list of custom sounds read from CustomizedSoundDbMaster, and
 * applies the chosen sound's values through TorreRaModel. onCreatePreferences loads the stored
 * selected id, then initDataListener syncs the switch with TorreRaModel, tags every radio row with
 * a CustomizedSoundModel and applies the matching one. mPreferenceList holds every selectable
 * radio row and mSelectId the selected sound id. refreshAndSetData makes one row the checked row,
 * and setEarsCompensationEQ applies that row's values and saves its id. A long press on a custom
 * row opens an action mode that swaps the radio rows for checkbox rows (tracked in
 * mModifyPreferenceList) so sounds can be renamed or deleted; ending the mode rebuilds the radio
 * rows. Headset broadcasts registered in onResume enable or disable the controls, and the add and
 * modify screens report back through onActivityResult.
 */
package com.miui.misound;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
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

import com.miui.misound.database.CustomizedSoundDbMaster;
import com.miui.misound.model.CustomizedSoundModel;
import com.miui.misound.util.TorreRaModel;
import com.miui.misound.util.SharePreferenceHelper;
import com.miui.misound.util.Utils;
import com.miui.misound.view.CustomizedSoundItemClick;
import com.miui.misound.view.NameTextWatcher;
import com.miui.misound.view.RadioButtonCanClickPreference;
import com.miui.misound.view.SoundCheckBoxPreference;

import java.util.ArrayList;
import java.util.List;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;
import miuix.preference.PreferenceFragment;
import miuix.view.EditActionMode;

public class CustomizedSoundFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    static final String TAG = "CustomizedSoundFragment";
    private static final String KEY_OPEN_CUSTOMIZED_SOUND = "open_customized_sound";
    private static final String KEY_BELOW_THIRTY_YEARS = "below_thirty_years";
    private static final String KEY_THIRTY_TO_SIXTY_YEARS = "thirty_to_sixty_years";
    private static final String KEY_UPPER_SIXTY_YEARS = "upper_sixty_years";
    private static final String KEY_SOUND_EXAMPLE_CATEGORY = "sound_example_category";
    private static final String KEY_MY_SOUND_CATEGORY = "my_sound_category";
    private static final String KEY_NOTES_SOUND = "notes_sound";
    /**
     * Request codes for startActivityForResult; onActivityResult adds a new row for ADD and
     * updates an existing row for MODIFY.
     */
    private static final int REQUEST_CODE_ADD_SOUND = 1001 ;
    public static final int REQUEST_CODE_MODIFY_SOUND = 1002 ;

    private CheckBoxPreference mPrefOpenCustomizedSound;
    private RadioButtonCanClickPreference mPrefBelowThirtyYears;
    private RadioButtonCanClickPreference mPrefThirtyToSixtyYears;
    private RadioButtonCanClickPreference mPrefBelowUpperSixtyYears;
    /**
     * Every radio row that can be the selected sound: the three examples first, then one per
     * custom sound added by addOnItem. getCurSelectSoundModel, updateItem and refreshAndSetData
     * scan it, and clearPreferenceList resets it to the three examples.
     */
    private List<RadioButtonCanClickPreference> mPreferenceList = new ArrayList<RadioButtonCanClickPreference>();
    /**
     * Ids of custom sounds that already have a radio row; addOnItem checks it so one id never gets
     * two rows.
     */
    private List<Long> mCustomizedEffectIdList = new ArrayList<Long>();
    private PreferenceCategory mPreExampleCategory;
    /**
     * Created lazily by createMySoundPreCategory and set back to null by removeMySoundPreCategory,
     * so every use checks for null first.
     */
    private PreferenceCategory mPreMySoundCategory;

    AppCompatActivity mActivity;
    private Button mAddMySoundBtn;
    /**
     * Id of the selected sound. The three example rows use -1001, -1002 and -1003, so this default
     * points at the first example.
     */
    private long mSelectId = -1001;
    private int mCurSelectExample = 0;
    /**
     * Checkbox rows ticked while the edit action mode is open; its size drives the action mode
     * title and which menu items are enabled.
     */
    List<SoundCheckBoxPreference> mModifyPreferenceList = new ArrayList<SoundCheckBoxPreference>();
    /**
     * True while an edit action mode is open, so a second long press does not start another one.
     */
    boolean isEditActionMode = false;
    /**
     * Set when rename or delete opens its dialog; while it is true backToNormalState keeps the
     * checkbox rows instead of rebuilding the radio rows, and each dialog button clears it.
     */
    boolean mIsJudgeDialogShow;
    /**
     * getButtonStyle shows deselect-all only when this is already true and every row is ticked;
     * addModifyItem clears it for the pressed row and getButtonStyle sets it again after every
     * call.
     */
    private boolean mIsJudgeChecked;
    /**
     * Inflated once; onCreateView returns this same view on later calls.
     */
    private View mRootView;
    /**
     * The open edit mode, set in onCreateActionMode and cleared in onDestroyActionMode; while it
     * is null updateState does nothing.
     */
    ActionMode mActionMode;
    /**
     * The stored selected id is read before initDataListener because that method compares each
     * row's id with mSelectId to decide which row starts checked. mActivity is already set by
     * onAttach at this point.
     */
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.music_customized_sound_fragment, rootKey);
        mSelectId = SharePreferenceHelper.instance(mActivity).getSelectCustomizedsoundId();
        initView();
        initDataListener();
    }

    /**
     * Finds the switch and the three example radio rows from the XML and fills the format
     * arguments 30 and 60 into the example titles. The custom category is not in the XML; it is
     * created in code when needed.
     */
    private void initView() {

        mPrefOpenCustomizedSound = (CheckBoxPreference) findPreference(KEY_OPEN_CUSTOMIZED_SOUND);
        mPrefBelowThirtyYears = (RadioButtonCanClickPreference) findPreference(KEY_BELOW_THIRTY_YEARS);
        mPrefBelowThirtyYears.setTitle(String.format(getResources().getString(R.string.music_below_thirty_years), 30));
        mPrefThirtyToSixtyYears = (RadioButtonCanClickPreference) findPreference(KEY_THIRTY_TO_SIXTY_YEARS);
        mPrefThirtyToSixtyYears.setTitle(String.format(getResources().getString(R.string.music_thirty_to_sixty_years, 30, 60)));
        mPrefBelowUpperSixtyYears = (RadioButtonCanClickPreference) findPreference(KEY_UPPER_SIXTY_YEARS);
        mPrefBelowUpperSixtyYears.setTitle(String.format(getResources().getString(R.string.music_upper_sixty_years, 60)));

        mPreExampleCategory = (PreferenceCategory) findPreference(KEY_SOUND_EXAMPLE_CATEGORY);

    }

    private TorreRaModel getTorreRa() {
        return TorreRaModel.getInstance();
    }
    /**
     * Makes TorreRaModel agree with the persisted switch, binds each example row to a
     * CustomizedSoundModel, adds custom rows from the database and finally applies the selected
     * sound.
     */
    private void initDataListener() {

        // The persisted checkbox value decides: if it is checked but the effect reports a value
        // other than 1 the effect is switched on, and if it is unchecked while the effect reports
        // 1 the effect is switched off.
        if (mPrefOpenCustomizedSound.isChecked()) {
            if (TorreRaModel.getInstance().getEarsCompensationOn() != 1) {
                Log.e(TAG, "status not equal set eares enable");
                getTorreRa().setEarsCompensationOn(1);
            }
        } else {
            if (getTorreRa().getEarsCompensationOn() == 1) {
                getTorreRa().setEarsCompensationOn(0);
                Log.e(TAG, "status not equal set eares not enable");

            }
        }
        // The value is read back from TorreRaModel instead of reusing the checkbox state, so the
        // box shows what the effect now reports.
        mPrefOpenCustomizedSound.setChecked(getTorreRa().getEarsCompensationOn() == 1 ? true : false);
        mPrefOpenCustomizedSound.setOnPreferenceChangeListener(this);

        // Each example row carries its model as its tag, and the id is what mSelectId,
        // getCurSelectSoundModel and deleteItemOnClicked compare. Example rows get no long-click
        // listener, so they can never enter edit mode.
        CustomizedSoundModel custommizedSoundItem = new CustomizedSoundModel();
        custommizedSoundItem.setId(-1001);
        custommizedSoundItem.setLeft("-42,-42,-42,-42,-39,-36");
        custommizedSoundItem.setRight("-42,-42,-42,-42,-39,-36");
        custommizedSoundItem.setName(mPrefBelowThirtyYears.getTitle().toString());
        // Checked only when the id equals the stored selection; with mSelectId at -1001 this row
        // starts checked and the other two start unchecked.
        mPrefBelowThirtyYears.setChecked(custommizedSoundItem.getId() == mSelectId);
        mPrefBelowThirtyYears.setDefaultValue(custommizedSoundItem.getId() == mSelectId);
        mPrefBelowThirtyYears.setOnArrowClickListener(new CustomizedSoundItemClick(mActivity, this, custommizedSoundItem));
        mPrefBelowThirtyYears.setOnPreferenceChangeListener(this);
        mPrefBelowThirtyYears.setTag(custommizedSoundItem);
        mPreferenceList.add(mPrefBelowThirtyYears);

        custommizedSoundItem = new CustomizedSoundModel();
        custommizedSoundItem.setId(-1002);
        custommizedSoundItem.setLeft("-42,-42,-42,-42,-36,-33");
        custommizedSoundItem.setRight("-42,-42,-42,-42,-36,-33");
        custommizedSoundItem.setName(mPrefThirtyToSixtyYears.getTitle().toString());
        mPrefThirtyToSixtyYears.setChecked(custommizedSoundItem.getId() == mSelectId);
        mPrefThirtyToSixtyYears.setDefaultValue(custommizedSoundItem.getId() == mSelectId);
        mPrefThirtyToSixtyYears.setOnArrowClickListener(new CustomizedSoundItemClick(mActivity, this, custommizedSoundItem));
        mPrefThirtyToSixtyYears.setOnPreferenceChangeListener(this);
        mPrefThirtyToSixtyYears.setTag(custommizedSoundItem);
        mPreferenceList.add(mPrefThirtyToSixtyYears);

        custommizedSoundItem = new CustomizedSoundModel();
        custommizedSoundItem.setId(-1003);
        custommizedSoundItem.setLeft("-42,-42,-42,-42,-33,-30");
        custommizedSoundItem.setRight("-42,-42,-42,-42,-33,-30");
        custommizedSoundItem.setName(mPrefBelowUpperSixtyYears.getTitle().toString());
        mPrefBelowUpperSixtyYears.setChecked(custommizedSoundItem.getId() == mSelectId);
        mPrefBelowUpperSixtyYears.setDefaultValue(custommizedSoundItem.getId() == mSelectId ? true : false);
        mPrefBelowUpperSixtyYears.setOnArrowClickListener(new CustomizedSoundItemClick(mActivity, this, custommizedSoundItem));
        mPrefBelowUpperSixtyYears.setOnPreferenceChangeListener(this);
        mPrefBelowUpperSixtyYears.setTag(custommizedSoundItem);
        mPreferenceList.add(mPrefBelowUpperSixtyYears);

        // Custom rows have to be in mPreferenceList before getCurSelectSoundModel runs, otherwise
        // a selected custom sound would not be found.
        addNomalStateItem();

        // If no row matches mSelectId the model is null and setEarsCompensationEQ applies nothing.
        setEarsCompensationEQ(getCurSelectSoundModel());

    }
    /**
     * Scans mPreferenceList in order for the row whose tagged id equals mSelectId and returns its
     * model, or null when no row matches.
     */
    private CustomizedSoundModel getCurSelectSoundModel() {
        CustomizedSoundModel curModel = null;
        for (RadioButtonCanClickPreference p : mPreferenceList) {
            CustomizedSoundModel m = (CustomizedSoundModel) p.getTag();
            if (m.getId() == mSelectId) {
                curModel = m;
                break;
            }
        }
        return curModel;
    }

    /**
     * Attached only to custom rows by addOnItem. The first long press clears the pending-dialog
     * flag and opens edit mode with the pressed row ticked; further presses while the mode is open
     * are only logged.
     */
    private RadioButtonCanClickPreference.OnLongClickListener mPreLongClickListener = new RadioButtonCanClickPreference.OnLongClickListener() {
        @Override
        public void onLongClick(final RadioButtonCanClickPreference preference) {
            mIsJudgeDialogShow = false;
            if (!isEditActionMode) {
                isEditActionMode = true;
                startActionMode(preference);
            } else {
                Log.d(TAG, "onLongClick: an editActionMenu is already opened, isEditActionMode " + isEditActionMode);
            }
        }
    };

    /**
     * The callback inflates the edit menu, turns the custom rows into checkbox rows with the
     * pressed row ticked, and restores the radio rows when the mode ends. Below API 11 nothing
     * happens.
     */
    void startActionMode(final RadioButtonCanClickPreference preference) {
        if (Build.VERSION.SDK_INT >= 11) {
            mActivity.startActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Stored before updateState so that updateState can set the title and buttons
                    // on this mode.
                    mActionMode = mode;
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.action_menu, menu);
                    updateState();
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Each prepare pass rebuilds the checkbox rows from the database, ticking only
                    // the row that was long-pressed.
                    goToModifyState(preference);
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // button1 and button2 are the title buttons set up in updateState: button1
                    // ends the mode and button2 toggles select-all. Edit and delete set
                    // mIsJudgeDialogShow before their dialogs open, so an ended mode keeps the
                    // checkbox rows while a dialog is pending.
                    if (item.getItemId() == android.R.id.button1) {
                        mode.finish();
                    } else if (item.getItemId() == android.R.id.button2) {
                        setAllItemsChecked();
                    } else if (item.getItemId() == R.id.action_edit) {
                        mIsJudgeDialogShow = true;
                        renameOnClicked();
                    } else if (item.getItemId() == R.id.action_delete) {
                        mIsJudgeDialogShow = true;
                        showDeleteWarningDialog();
                    }
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    backToNormalState();
                    mActionMode = null;
                }
            });
        }
    }

    /**
     * The switch is enabled when HeadsetUtil reports a wired or USB headset, or a Bluetooth
     * headset when Utils allows the Bluetooth effect. The example category, custom category and
     * add button also need the switch to be checked. A toast appears on every call that finds no
     * headset, including each headset broadcast.
     */
    protected void updateStateByHandset() {
        boolean statusOn = HeadsetUtil.isWiredOrUsbHeadseton(mActivity)
                || (Utils.isSupportBluetoothEffect() && HeadsetUtil.isBluetoothSetOn());
        mPrefOpenCustomizedSound.setEnabled(statusOn);
        boolean enableSetting = statusOn && mPrefOpenCustomizedSound.isChecked();
        mPreExampleCategory.setEnabled(enableSetting);
        // The category exists only after a custom row was added and until deletion empties it, and
        // the button is found in onCreateView, so both are checked for null.
        if (null != mPreMySoundCategory) {
            mPreMySoundCategory.setEnabled(enableSetting);
        }
        if (null != mAddMySoundBtn) {
            mAddMySoundBtn.setEnabled(enableSetting);
        }
        if (!statusOn) {
            Toast.makeText(mActivity, R.string.music_please_input_head_set, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Empties the custom category and fills it with radio rows from the database. addOnItem
     * creates a row only for ids not yet in mCustomizedEffectIdList; after edit mode that list was
     * emptied by clearPreferenceList, so every stored sound gets a fresh row.
     */
    public void addNomalStateItem() {
        clearMySoundPreCategory();
        List<CustomizedSoundModel> customizedSoundItemList = CustomizedSoundDbMaster.getInstance().queryItemList(mActivity);
        if (null != customizedSoundItemList && !customizedSoundItemList.isEmpty()) {
            for (CustomizedSoundModel c : customizedSoundItemList) {
                addOnItem(c);
            }
        }
    }

    /**
     * 添加一个item到我的声音分组下，分组不存在时先创建分组
     *
     * @param pre 音效Preference, 创建Preference时，应设置key，key为音效id + 音效名
     */
    private void addToMySoundPreCategory(Preference pre) {
        if(null!=pre){
            createMySoundPreCategory();
            mPreMySoundCategory.addPreference(pre);
        }
    }

    /**
     * 添加空的我的声音分组到页面
     */
    private void createMySoundPreCategory() {
        if (null == mPreMySoundCategory) {
            PreferenceScreen screen = (PreferenceScreen) getPreferenceScreen();
            mPreMySoundCategory = new PreferenceCategory(mActivity);
            mPreMySoundCategory.setTitle(R.string.music_sound_for_mine);
            mPreMySoundCategory.setKey(KEY_MY_SOUND_CATEGORY);
            screen.addPreference(mPreMySoundCategory);
        }
    }

    /**
     * Detaches the category and drops the reference so the next addition creates a fresh one;
     * deleteItemOnClicked calls it once the last custom sound is gone.
     */
    private void removeMySoundPreCategory() {
        if (null != mPreMySoundCategory) {
            PreferenceScreen screen = (PreferenceScreen) getPreferenceScreen();
            screen.removePreference(mPreMySoundCategory);
        }
        mPreMySoundCategory = null;
    }

    /**
     * 清空我的声音分组下的所有条目
     */
    private void clearMySoundPreCategory() {
        if (null != mPreMySoundCategory) {
            mPreMySoundCategory.removeAll();
        }
    }

    private void setMySoundPreCategoryEnable(boolean enable) {
        if (null != mPreMySoundCategory) {
            mPreMySoundCategory.setEnabled(enable);
        }
    }

    /**
     * 进入修改状态
     */
    protected void goToModifyState(RadioButtonCanClickPreference preference) {
        /**
         * 禁用示例声音和开启按钮，隐藏添加自定义声音按钮
         */
        mPreExampleCategory.setEnabled(false);
        mPrefOpenCustomizedSound.setEnabled(false);
        mAddMySoundBtn.setVisibility(View.GONE);

        // The pressed row's model decides which checkbox row starts ticked; rows are matched by
        // id.
        CustomizedSoundModel customizedSoundItem = (CustomizedSoundModel)preference.getTag();

        // The radio rows for custom sounds are removed from the category and from mPreferenceList,
        // leaving only the three examples there, and the category is refilled with one checkbox
        // row per database record.
        clearMySoundPreCategory();
        clearPreferenceList();
        mModifyPreferenceList.clear();
        List<CustomizedSoundModel> customizedSoundItemList = CustomizedSoundDbMaster.getInstance().queryItemList(mActivity);
        if (null != customizedSoundItemList && !customizedSoundItemList.isEmpty()) {
            for (CustomizedSoundModel c : customizedSoundItemList) {
                addModifyItem(c, customizedSoundItem.getId() == c.getId());
            }
        }

        // With one ticked row the title shows one selected item, and both edit (exactly one) and
        // delete (one or more) are enabled.
        updateState();
    }

    /**
     * 退出修改状态回到正常状态
     */
    protected void backToNormalState() {
        // Headset state is checked the same way as in updateStateByHandset, without the toast.
        boolean statusOn = HeadsetUtil.isWiredOrUsbHeadseton(mActivity)
                || (Utils.isSupportBluetoothEffect() && HeadsetUtil.isBluetoothSetOn());
        mPreExampleCategory.setEnabled(statusOn && mPrefOpenCustomizedSound.isChecked());
        mPrefOpenCustomizedSound.setEnabled(statusOn);
        Log.d(TAG, "mIsjudgeDialogShow: " + mIsJudgeDialogShow);
        // While a rename or delete dialog is pending the checkbox rows stay; otherwise the ticked
        // list is dropped and the radio rows are rebuilt from the database.
        if (!mIsJudgeDialogShow) {
            mModifyPreferenceList.clear();
            addNomalStateItem();
        }
        mAddMySoundBtn.setVisibility(View.VISIBLE);
        // Clearing this lets the next long press open a new action mode.
        isEditActionMode = false;
    }

    /**
     * 添加一个修改状态的item
     *
     * @param customizedSoundItem item信息，
     * @param checked             True代表该item为checked状态
     */
    public void addModifyItem(CustomizedSoundModel customizedSoundItem, boolean checked) {
        if (null != customizedSoundItem) {
            SoundCheckBoxPreference soundPreference = new SoundCheckBoxPreference(
                    mActivity);

            soundPreference.setTitle(customizedSoundItem.getName());
            soundPreference.setTag(customizedSoundItem);
            // The key is the id followed by the name, e.g. id 7 named Mine gives "7Mine", the same
            // pattern addOnItem uses.
            soundPreference.setKey(customizedSoundItem.getId() + customizedSoundItem.getName());
            soundPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SoundCheckBoxPreference pref = (SoundCheckBoxPreference) preference;
                    List<SoundCheckBoxPreference> tempPre = new ArrayList<>();
                    tempPre.add(pref);
                    if (!pref.isChecked()) {
                        pref.setChecked(true);
                        mModifyPreferenceList.addAll(tempPre);
                    } else {
                        pref.setChecked(false);
                        mModifyPreferenceList.removeAll(tempPre);
                    }
                    updateState();
                    return false;
                }
            });

            addToMySoundPreCategory(soundPreference);
            soundPreference.setDefaultValue(checked);
            soundPreference.setChecked(checked);
            // The pressed row is recorded as ticked, and mIsJudgeChecked is cleared so the button
            // style computed in this updateState call is select-all.
            if (checked) {
                mModifyPreferenceList.add(soundPreference);
                mIsJudgeChecked = false;
                updateState();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getTorreRa() != null) {
            getTorreRa().release();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG,String.format("onActivityResult: requestCode %d  resultCode %d",requestCode,resultCode));
        setEarsCompensationEQ(getCurSelectSoundModel());
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                CustomizedSoundModel model = data.getParcelableExtra("CUSTOMIZED_MODEL");
                if (model == null) {
                    model = getCurSelectSoundModel();
                }
                // Switched on before any row is applied because setEarsCompensationEQ returns
                // early unless the effect reports 1.
                getTorreRa().setEarsCompensationOn(1);
                if (REQUEST_CODE_ADD_SOUND == requestCode) {
                    RadioButtonCanClickPreference pre = addOnItem(model);
                    // addOnItem returns null when the model is null or its id already has a row;
                    // in that case the existing row is updated instead. With APPLAY_TEST true the
                    // new row's values are applied and the other rows are unchecked; otherwise the
                    // row is only checked.
                    if (pre!=null) {//add successfully
                        boolean applyTest = data.getBooleanExtra("APPLAY_TEST",false);
                        if(applyTest &&pre!=null)
                            refreshAndSetData(pre);
                        pre.setChecked(true);
                    }else{
                        updateItem(model);
                    }
                }
                else if (REQUEST_CODE_MODIFY_SOUND == requestCode) {
                    updateItem(model);
                }
                else {
                    Log.e(TAG, "no such tag");
                }
            }
        }
    }

    /**
     * Rows are matched by id only, so the returned model replaces the old one even when its name
     * changed. The key set in addOnItem keeps the old name, and nothing changes when no row
     * matches.
     */
    private void updateItem(CustomizedSoundModel model) {
        if (null == model) {
            return;
        }
        Log.d(TAG,"updateItem: update sound to "+model.getId());
        for (RadioButtonCanClickPreference preference : mPreferenceList) {
            if (null == preference || null == preference.getTag()) {
                continue;
            }
            CustomizedSoundModel sound = (CustomizedSoundModel)preference.getTag();
            if (sound.getId() != model.getId()) {
                continue;
            }
            preference.setTag(model);
            preference.setTitle(model.getName());
            // The updated entry becomes the single checked entry and its values are applied.
            refreshAndSetData(preference);
            preference.setChecked(true);
            break;
        }
    }

    /**
     * Acts only while an edit mode is open. With zero ticks the title asks the user to select
     * items; otherwise the plural string is formatted with the count, e.g. 3 gives the form for
     * three items. Menu positions 0 and 1 are taken as edit and delete: edit needs exactly one
     * tick, delete at least one.
     */
    public void updateState() {
        if (mActionMode != null) {
            int selecteItemsCount =  mModifyPreferenceList.size();
            if (selecteItemsCount == 0) {
                mActionMode.setTitle(getResources().getString(R.string.miuix_appcompat_select_item));
            } else {

                String title = getResources().getQuantityString(R.plurals.miuix_appcompat_items_selected, selecteItemsCount);
                mActionMode.setTitle(String.format(title, selecteItemsCount));
            }
            ((EditActionMode) mActionMode).setButton(android.R.id.button1, null, isDarkMode(getContext()) ?
                    R.drawable.miuix_appcompat_action_mode_title_button_cancel_dark : R.drawable.miuix_appcompat_action_mode_title_button_cancel_light);
            ((EditActionMode) mActionMode).setButton(android.R.id.button2, null, getButtonStyle());
            if (mActionMode.getMenu().size() > 1) {
                MenuItem menuEdit = mActionMode.getMenu().getItem(0);
                MenuItem menuDelete = mActionMode.getMenu().getItem(1);
                if (menuEdit != null) {
                    menuEdit.setEnabled(selecteItemsCount == 1);
                }
                if (menuDelete != null) {
                    menuDelete.setEnabled( selecteItemsCount != 0);
                }
            }
        }
    }
    /**
     * True only when the night bits of uiMode say night mode is on; the other uiMode bits are
     * ignored.
     */
    private boolean isDarkMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Returns the deselect-all drawable only when mIsJudgeChecked was already true and every
     * custom row is ticked, otherwise the select-all drawable. The flag is set afterwards, so a
     * call made right after addModifyItem cleared it gives select-all even when all rows are
     * ticked.
     */
    private int getButtonStyle() {
        int styleId;
        if (mIsJudgeChecked && isAllItemsChecked()) {
            styleId = isDarkMode(getContext()) ? R.drawable.miuix_appcompat_action_mode_title_button_deselect_all_dark
                    : R.drawable.miuix_appcompat_action_mode_title_button_deselect_all_light;
        } else {
            styleId = isDarkMode(getContext()) ? R.drawable.miuix_appcompat_action_mode_title_button_select_all_dark
                    : R.drawable.miuix_appcompat_action_mode_title_button_select_all_light;
        }
        mIsJudgeChecked = true;
        return styleId;
    }

    /**
     * Resets to the three example rows in their fixed order and forgets every custom id, so the
     * next addOnItem for any stored sound creates a new row.
     */
    private void clearPreferenceList() {
        mPreferenceList.clear();
        mCustomizedEffectIdList.clear();
        mPreferenceList.add(mPrefBelowThirtyYears);
        mPreferenceList.add(mPrefThirtyToSixtyYears);
        mPreferenceList.add(mPrefBelowUpperSixtyYears);
    }

    /**
     * Returns the new row, or null when the model is null or its id already has a row. Custom rows
     * are not persisted by the preference framework, start checked only when their id is
     * mSelectId, and are the only rows with the long-press listener.
     */
    public RadioButtonCanClickPreference addOnItem(CustomizedSoundModel customizedSoundItem) {
        // 仅当该音效id尚未添加时，才创建preference并加入集合和分组
        if (null != customizedSoundItem && !mCustomizedEffectIdList.contains(customizedSoundItem.getId())) {
            final RadioButtonCanClickPreference preference = new RadioButtonCanClickPreference(getPreferenceManager().getContext());
            preference.setTag(customizedSoundItem);
            preference.setTitle(customizedSoundItem.getName());
            preference.setPersistent(false);
            preference.setChecked(customizedSoundItem.getId() == mSelectId);
            preference.setDefaultValue(customizedSoundItem.getId() == mSelectId);
            preference.setKey(customizedSoundItem.getId() + customizedSoundItem.getName());
            preference.setOnArrowClickListener(new CustomizedSoundItemClick(mActivity, this, customizedSoundItem));
            preference.setOnLongClickListener(mPreLongClickListener);
            preference.setOnPreferenceChangeListener(this);
            mPreferenceList.add(preference);
            mCustomizedEffectIdList.add(customizedSoundItem.getId());
            addToMySoundPreCategory(preference);
            return preference;

        }
        Log.e(TAG, "addOnItem: won't do, model "
                + String.valueOf(customizedSoundItem == null ? null : Long.valueOf(customizedSoundItem.getId())));
        return null;

    }

    /**
     * Works as a toggle. When the ticked count equals the category size every row is unticked and
     * the list emptied; otherwise only unticked rows are ticked and appended, so no row is listed
     * twice. Example: 4 rows with 1 ticked, the other 3 are ticked and the list grows to 4; a
     * second press clears all 4.
     */
    protected void setAllItemsChecked() {
        if (mPreMySoundCategory == null) {
            return;
        }
        int preCount = mPreMySoundCategory.getPreferenceCount();
        if (preCount == mModifyPreferenceList.size()) {
            mModifyPreferenceList.clear();
            for (int i = 0; i < preCount; i++) {
                SoundCheckBoxPreference pre = (SoundCheckBoxPreference)mPreMySoundCategory.getPreference(i);
                if( pre!=null && pre.isChecked() ){
                    pre.setChecked(false);
                    pre.setDefaultValue(false);
                }
            }
        } else {
            List<SoundCheckBoxPreference> tempList = new ArrayList<SoundCheckBoxPreference>();
            for (int i = 0; i < preCount; i++) {
                SoundCheckBoxPreference pre = (SoundCheckBoxPreference)mPreMySoundCategory.getPreference(i);
                if( pre!=null&&!pre.isChecked() ){
                    pre.setChecked(true);
                    pre.setDefaultValue(true);
                    tempList.add(pre);
                }
            }
            mModifyPreferenceList.addAll(tempList);
        }
        updateState();
    }

    /**
     * A missing or empty category counts as not all checked, so 0 rows against 0 ticks never
     * reports true.
     */
    public boolean isAllItemsChecked() {
        if (mPreMySoundCategory == null) {
            return false;
        }
        if (mPreMySoundCategory.getPreferenceCount() != 0
                && mPreMySoundCategory.getPreferenceCount() == mModifyPreferenceList.size()) {
            return true;
        }
        return false;
    }

    /**
     * Renames the first ticked row; the edit item is enabled only with exactly one tick, so this
     * is the single ticked row. The old name is shown as the hint.
     */
    protected void renameOnClicked() {

        if (mModifyPreferenceList.isEmpty()) {
            return;
        }
        SoundCheckBoxPreference checkPre = mModifyPreferenceList.get(0);
        if (checkPre == null || checkPre.getTag() == null) {
            return;
        }
        final CustomizedSoundModel customizedSoundItem = (CustomizedSoundModel) checkPre
                .getTag();
        final SoundCheckBoxPreference preference = checkPre;
        View vieww = LayoutInflater.from(mActivity).inflate(R.layout.rename_dialog_layout, null);
        final EditText txt = (EditText) vieww.findViewById(R.id.name_sound_txt);
        txt.setHint(customizedSoundItem.getName());
        txt.addTextChangedListener(new NameTextWatcher(txt));
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.music_rename_for_sound).setView(vieww).setPositiveButton(
                R.string.music_save, null).setNegativeButton(
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                        // The pending flag is cleared before the mode ends so backToNormalState
                        // rebuilds the radio rows; without an action mode the rows are restored
                        // directly.
                        mIsJudgeDialogShow = false;
                        if (mActionMode != null) {
                            mActionMode.finish();
                        } else {
                            backToNormalState();
                        }
                    }
                });
        final AlertDialog dialog = builder.create();
        // Show dialog
        dialog.show();
        // This listener is set after show() and returns without dismissing on invalid input, so
        // the dialog stays open; it dismisses the dialog itself only after a successful save.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsJudgeDialogShow = false;
                String editStr = txt.getText().toString();
                if (TextUtils.isEmpty(editStr)) {
                    return;
                }
                // Empty input is ignored without a message. A name longer than 25 characters shows
                // an error on the field. A valid name updates the model, the row title and the
                // database, then ends edit mode.
                if (editStr.length() > 25) {
                    txt.setError(getResources().getQuantityString(R.plurals.rename_error_longer_effect_name, 25, 25));
                    return;
                }
                customizedSoundItem.setName(editStr);
                preference.setTitle(editStr);
                CustomizedSoundDbMaster.getInstance().updateItem(mActivity, customizedSoundItem);
                if (mActionMode != null) {
                    mActionMode.finish();
                } else {
                    backToNormalState();
                }
                dialog.dismiss();
            }
        });

    }

    /**
     * Confirming deletes the ticked rows, refreshes the menu and ends edit mode, while the
     * negative button only ends it. Cancelling with back or an outside touch clears the pending
     * flag but leaves the action mode open.
     */
    protected void showDeleteWarningDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.music_delete_sound_title).setMessage(
                R.string.music_sure_to_delete_sound_msg).setPositiveButton(
                android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        mIsJudgeDialogShow = false;

                        // The flag is already clear here, so the later backToNormalState rebuilds
                        // the radio rows from the updated database.
                        deleteItemOnClicked();
                        updateState();
                        if (mActionMode != null) {
                            mActionMode.finish();
                        } else {
                            backToNormalState();
                        }
                    }
                }).setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        mIsJudgeDialogShow = false;

                        if (mActionMode != null) {
                            mActionMode.finish();
                        } else {
                            backToNormalState();
                        }
                    }
                });
        AlertDialog deleteDialog = builder.create();
        deleteDialog.setOnCancelListener(dialogInterface -> mIsJudgeDialogShow = false);
        deleteDialog.show();

    }

    /**
     * Removes each ticked row from the category, collects the ids of their models and deletes
     * those ids from the database in one call.
     */
    void deleteItemOnClicked() {
        if (mPreMySoundCategory == null) {
            return;
        }
        List<Long> customizedSoundItemIDList = new ArrayList<Long>();
        CustomizedSoundModel customizedSoundItem = null;
        for (SoundCheckBoxPreference pre : mModifyPreferenceList) {
            if (pre == null) {
                continue;
            }

            if (pre.isChecked()) {
                customizedSoundItem = (CustomizedSoundModel) pre.getTag();
                if (customizedSoundItem != null) {
                    customizedSoundItemIDList.add(customizedSoundItem.getId());
                }
                mPreMySoundCategory.removePreference(pre);
            }
        }

        if (!customizedSoundItemIDList.isEmpty()) {
            //如果删除的是当前选中项，则修改选中项为第一个声音示例
            if (customizedSoundItemIDList.contains(mSelectId)) {
                // Besides checking the first example row, the stored id is removed and
                // setEarsCompensationEQExample is called with 1 directly.
                SharePreferenceHelper.instance(mActivity).removeSelectCustomizedSoundId();
                mSelectId = -1001;
                mPrefBelowThirtyYears.setChecked(true);
                mPrefBelowThirtyYears.setDefaultValue(true);
                getTorreRa().setEarsCompensationEQExample(1);
            }
            CustomizedSoundDbMaster.getInstance().deleteItemListWithId(mActivity, customizedSoundItemIDList);
        }
        mModifyPreferenceList.clear();
        // When the last custom sound is gone, the empty category is taken off the screen.
        if (mPreMySoundCategory.getPreferenceCount() <= 0) {
            removeMySoundPreCategory();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mActivity = (AppCompatActivity) activity;
    }

    /**
     * Starts the intent from StartTestSoundTipActivity with REQUEST_CODE_ADD_SOUND; the result
     * comes back in onActivityResult.
     */
    private View.OnClickListener mAddSoundClickListener = new View.OnClickListener() {
        public void onClick(View paramView) {
            Intent intent = StartTestSoundTipActivity.getStartTestTipIntent(mActivity);
            startActivityForResult(intent,REQUEST_CODE_ADD_SOUND);
        }
    };

    /**
     * The superclass list view is placed inside prefs_container, the bottom button becomes the add
     * button, and the controls are enabled by headset state. Later calls return the same view, so
     * this setup runs once per fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(null == mRootView) {
            mRootView = inflater.inflate(R.layout.music_modify_sound_layout, container,
                    false);
            ViewGroup linearLayout = mRootView.findViewById(R.id.prefs_container);
            mAddMySoundBtn = mRootView.findViewById(R.id.bottom_btn);
            linearLayout.addView(super.onCreateView(inflater, container, savedInstanceState));
            updateStateByHandset();
            mAddMySoundBtn.setOnClickListener(mAddSoundClickListener);
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered while resumed and unregistered in onPause, so every registration is paired
        // with an unregister.
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        localIntentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        localIntentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        mActivity.registerReceiver(mHeadSetReceiver, localIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ending an open edit mode here goes through onDestroyActionMode, which restores the radio
        // rows before the fragment pauses.
        if (mActionMode != null) {
            mActionMode.finish();
        }
        mActivity.unregisterReceiver(mHeadSetReceiver);
        if (getTorreRa() != null) {
            getTorreRa().release();
        }
    }
    private final BroadcastReceiver mHeadSetReceiver = new BroadcastReceiver() {
        // Re-evaluates the controls on wired headset plug events, Bluetooth A2DP connection
        // changes and Bluetooth adapter state changes.
        public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent) {
            final String str = paramAnonymousIntent.getAction();
            Log.i(TAG, "onReceive, action=" + str);
            if (Intent.ACTION_HEADSET_PLUG.equals(str)
                    || "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(str)
                    || "android.bluetooth.adapter.action.STATE_CHANGED".equals(str)) {
                updateStateByHandset();
            }
        }
    };

    /**
     * Unchecks every other radio row and leaves the given row's state to the caller, which sets it
     * to true afterwards; then the row's model is applied.
     */
    private void refreshAndSetData(RadioButtonCanClickPreference preference) {

        for (RadioButtonCanClickPreference p : mPreferenceList) {
            if (p != preference) {
                p.setChecked(false);
            }
        }

        CustomizedSoundModel customizedSoundItem = (CustomizedSoundModel) preference.getTag();
        setEarsCompensationEQ(customizedSoundItem);
    }
    /**
     * Skips null models and returns early unless the effect reports 1. The id is saved only when
     * setEarsCompensationEQExample reports success, so a failed call leaves mSelectId and the
     * stored id unchanged.
     */
    private void setEarsCompensationEQ(CustomizedSoundModel customizedSoundItem) {

        TorreRaModel torreRa =  getTorreRa();
        if (customizedSoundItem == null || torreRa.getEarsCompensationOn() != 1) {
            return;
        }
        // Any exception from reading the model's arrays or from the effect calls is logged and
        // swallowed, keeping the previous selection.
        try {
            int soundType = customizedSoundItem.getEarsCompensationEQExample();
            if (torreRa.setEarsCompensationEQExample(soundType)) {
                // type 0 is a user-customized sound that needs its per-ear values
                if (soundType == 0) {

                    float[] leftValueArrayFloat = customizedSoundItem.getLeftEarsDbArray();
                    float[] rightValueArrayFloat = customizedSoundItem.getRightEarsDbArray();

                    Log.i(TAG, "leftValueArrayFloat = " + customizedSoundItem.getLeft());
                    Log.i(TAG, "rightValueArrayFloat = " + customizedSoundItem.getRight());

                    torreRa.setEarsCompensationAllEQLeft(leftValueArrayFloat,
                            leftValueArrayFloat.length);
                    torreRa.setEarsCompensationAllEQRight(rightValueArrayFloat,
                            rightValueArrayFloat.length);
                }
                // Saved so that the next onCreatePreferences restores this selection.
                mSelectId = customizedSoundItem.getId();
                SharePreferenceHelper.instance(mActivity).setSelectCustomizedsoundId(mSelectId);
            }

        } catch (Exception e) {
            Log.e(TAG, "setEarsCompensationEQ error = " + e.getMessage());
        }
    }

    /**
     * For the switch, the box and the controls are updated, the effect is set on or off, and
     * switching on reapplies the selection; true lets the framework store the value. A radio row
     * becomes the only checked row and is applied, and false stops the framework from changing its
     * state again.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == mPrefOpenCustomizedSound) {
            boolean isChecked = (boolean)newValue;
            mPrefOpenCustomizedSound.setChecked(isChecked);
            updateStateByHandset();
            // The effect is switched on before setEarsCompensationEQ, which returns early unless
            // it reads 1.
            getTorreRa().setEarsCompensationOn(isChecked ? 1 : 0);
            if(isChecked){
                setEarsCompensationEQ(getCurSelectSoundModel());
            }
            Log.i(TAG, "set eare on value " + newValue);
            return true;
        } else if (preference instanceof RadioButtonCanClickPreference) {
            RadioButtonCanClickPreference p = (RadioButtonCanClickPreference) preference;
            refreshAndSetData(p);
            p.setChecked(true);
        }
        return false;
    }
}
