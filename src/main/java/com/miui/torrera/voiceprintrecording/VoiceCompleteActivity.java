/*
 * Lets the user rename or delete one voiceprint model. onResume reads the model from the launching
 * intent and fills the name field. The save icon writes the edited name, queues a database update
 * on a background runner, returns the model as the result and finishes. The bottom delete button
 * asks for confirmation in a dialog. On confirmation it removes the model from the list fragment's
 * static preference state, from audio and from the database.
 */
package com.miui.torrera.voiceprintrecording;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miui.torrera.R;
import com.miui.torrera.util.TorreRaActionBarStrategy;
import com.miui.torrera.view.RadioButtonCanClickPreference;

import java.util.ArrayList;
import java.util.List;

import audio.model.VoicePrintModel;
import app.audio.AudioUtils;
import app.audio.BackgroundTaskRunner;
import app.audio.InsetViewUtil;
import app.audio.TorreRaPreferences;
import miuix.androidbasewidget.widget.EditText;
import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.BottomButtonBar;
import miuix.appcompat.app.AlertDialog;
import torrera.db.CustomizedSoundDbMaster;

/**
 * Edit screen for one voiceprint model, passed in and returned through the "VOICE_MODEL" extra.
 * Every result this activity sets is RESULT_OK.
 */
public class VoiceCompleteActivity extends AppCompatActivity {
    /**
     * Obtained in onCreate. deleteVoice uses it to pass the deleted model's file name to audio,
     * and to send vpnr_filename=0 when no models remain.
     */
    private AudioManager audioManager;
    /**
     * Kept in a field so the negative button's listener can dismiss the dialog it belongs to;
     * replaced each time showDeleteDialog runs.
     */
    AlertDialog deleteDialog;
    /**
     * Reassigned from the launching intent's extra on every onResume, so it stays null until the
     * first resume.
     */
    public VoicePrintModel voiceModel;
    private EditText nameEdit;
    private View scrollView;
    private BottomButtonBar deleteItem;

    /**
     * Called by the save icon's click listener; it only forwards to saveVoiceName.
     */
    static void onSaveClicked(final VoiceCompleteActivity voiceCompleteActivity) {
        voiceCompleteActivity.saveVoiceName();
    }

    /**
     * Runs on BackgroundTaskRunner from saveVoiceName and uses the application context, which
     * outlives this finishing activity.
     */
    private void persistModel() {
        CustomizedSoundDbMaster.getInstance().updateVoicePrint(this.getApplicationContext(), this.voiceModel);
    }

    private void onDeleteClicked(View view) {
        showDeleteDialog();
    }

    /**
     * If the field or the model is missing, for example before onResume has set the model, this
     * only logs and the screen stays open.
     */
    private void saveVoiceName() {
        if (this.nameEdit == null || this.voiceModel == null) {
            Log.e("VPR_VoiceCompleteActivity", "edit text or voiceMod is null");
            return;
        }
        this.voiceModel.setName(String.valueOf(this.nameEdit.getText()));
        // The database write is queued and not awaited: the result is set and the activity
        // finishes at once, possibly before the write has run.
        BackgroundTaskRunner.execute(() -> persistModel());
        Intent intent = new Intent();
        // The edited model goes back under the same key it arrived under, which the list
        // fragment's onActivityResult reads.
        intent.putExtra("VOICE_MODEL", this.voiceModel);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initDeleteButton() {
        // Builds a one-button bottom bar. It is called from both onCreate and
        // onConfigurationChanged.
        deleteItem = BottomButtonBar.builder().addButton(0, this.getString(R.string.voice_print_delete), view -> VoiceCompleteActivity.this.onDeleteClicked(view)).build();
        setBottomButtonBar(deleteItem);
    }

    private void showDeleteDialog() {
        deleteDialog = (new AlertDialog.Builder(this)).
                setTitle(R.string.voice_print_delete)
                .setMessage(R.string.voice_print_delete_dialog_message)
                .setNegativeButton(R.string.sound_id_test_dialog_negation,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteDialog.dismiss();
                            }
                        }).setPositiveButton(R.string.music_delete,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion runs on the UI thread before the screen closes, so any
                                // result set inside deleteVoice is the one delivered.
                                deleteVoice();
                                VoiceCompleteActivity.this.finish();
                            }
                        })
                .create();
        // Neither back nor a tap outside closes the dialog, so the user has to pick one of the two
        // buttons.
        deleteDialog.setCancelable(false);
        deleteDialog.setCanceledOnTouchOutside(false);
        deleteDialog.show();
    }

    /**
     * Does nothing until the list fragment has created its category. Otherwise it scans
     * voicePreferences for the first entry whose payload has this model's id. It removes that
     * entry from both the category and the list, sends audio the file name with a leading minus
     * sign, and clears the stored Mtb id if auto-enroll is on and this was that model.
     */
    void deleteVoice() {
        VoicePrintModel model;
        if(VoiceprintRecordingFragment.voiceCategory == null){
            return;
        }
        long model_id = voiceModel.getModelId();
        // Read before the loop so it can be compared with the deleted id inside it.
        long enroll_voice_id = TorreRaPreferences.getInstance(this.getApplicationContext()).getMtbVoiceId();
        List<Long> toDelete = new ArrayList<>();
        for (int i = 0; i < VoiceprintRecordingFragment.voicePreferences.size(); i++) {
            RadioButtonCanClickPreference pref = (RadioButtonCanClickPreference)VoiceprintRecordingFragment.voicePreferences.get(i);
            model = (VoicePrintModel)pref.getPayload();
            if (model_id == model.getModelId()) {
                toDelete.add(model.getModelId());
                Log.d("VPR_VoiceCompleteActivity", "deleteVoice: model: " + model);
                VoiceprintRecordingFragment.voiceCategory.removePreference(pref);
                // Removing by index inside the loop works only because the loop breaks right
                // after.
                VoiceprintRecordingFragment.voicePreferences.remove(i);
                // For example, the auto-enrolled default with file name vpnr_enroll.bin gives
                // vpnr_enroll_file=-vpnr_enroll.bin.
                audioManager.setParameters("vpnr_enroll_file=-" + model.getModelName());
                if(VoicePrintModel.AUTO_ENROLL_ENABLED && model_id == enroll_voice_id) {
                    TorreRaPreferences.getInstance(this.getApplicationContext()).setMtbVoiceId(-1L);
                }
                break;
            }
        }
        // This check also runs when no entry matched the id.
        if (VoiceprintRecordingFragment.voicePreferences.isEmpty()) {
            Log.d("VPR_VoiceCompleteActivity", "deleteVoice: no model any more");
            TorreRaPreferences.getInstance(VoiceprintRecordingFragment.activity).clearSelectVoiceId();
            Log.d("VPR_VoiceCompleteActivity", "deleteVoice: setParameters vpnr_filename=0");
            audioManager.setParameters("vpnr_filename=0");   // set vpr name to empty
        } else if (model_id == TorreRaPreferences.getInstance(VoiceprintRecordingFragment.activity).getSelectVoiceId()) {
            // If the deleted model was the selected one, the first remaining entry becomes the
            // selection. For example, deleting selected id 7 from ids [7, 3, 9] leaves [3, 9] and
            // selects 3, which is returned as the result.
            model = (VoicePrintModel)((RadioButtonCanClickPreference)VoiceprintRecordingFragment.voicePreferences.get(0)).getPayload();
            TorreRaPreferences.getInstance(VoiceprintRecordingFragment.activity).setSelectVoiceId(model.getModelId());
            Log.d("VPR_VoiceCompleteActivity", "deleteVoice: change selectId to " + model.getModelId());
            Intent intent = new Intent();
            intent.putExtra("VOICE_MODEL", model);
            setResult(RESULT_OK, intent); // if modify original checked , then feedback result
        }
        // Gets a list of at most one id, which is empty when no entry matched; the context is the
        // fragment's stored activity.
        CustomizedSoundDbMaster.getInstance().deleteVoicePrints(VoiceprintRecordingFragment.activity, toDelete);
    }

    /**
     * Puts a confirm icon at the end of the action bar and ignores a null bar. The light or dark
     * drawable is picked once, by night mode, when the icon is created.
     */
    public void addSaveAction(ActionBar actionBarView) {
        if (actionBarView == null) return;
        ImageView save = new ImageView(this);
        save.setContentDescription(getResources().getString(R.string.music_save));
        save.setLayoutParams(new androidx.appcompat.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        save.setImageResource(AudioUtils.isNightMode(this) ? R.drawable.miuix_action_icon_confirm_dark : R.drawable.miuix_action_icon_confirm_light);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceCompleteActivity.onSaveClicked(VoiceCompleteActivity.this);
            }
        });
        // The mask limits the change to that one flag.
        actionBarView.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBarView.setCustomView(save, new androidx.appcompat.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    /**
     * Rebuilds the layout in place. The inset binding moves from the
     * old scroll view to the new one. Any unsaved text in the name field is replaced by the
     * model's stored name.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Detaching has to come before setContentView, while scrollView still refers to the old
        // view.
        InsetViewUtil.detachInsetView(this, scrollView);
        // Orientation is read after super has applied the new configuration. Portrait picks the
        // portrait layout and any other orientation picks the landscape one.
        int layoutId = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? R.layout.activity_voice_for_complete : R.layout.activity_voice_for_complete_land;
        this.setContentView(layoutId);
        this.initDeleteButton();
        this.nameEdit = this.findViewById(R.id.edit_voice);
        if (this.voiceModel != null && this.nameEdit != null) {
            this.nameEdit.setText(this.voiceModel.getName());
        }
        scrollView = this.findViewById(R.id.voice_complete_scroll_view);
        InsetViewUtil.bindInsetView(this, scrollView);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the views and the save icon. The model is read in onResume instead, so the name
        // field is only filled after resume.
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.voice_print_pref_name);
        int layoutId = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? R.layout.activity_voice_for_complete : R.layout.activity_voice_for_complete_land;
        this.setContentView(layoutId);
        initDeleteButton();
        this.nameEdit = this.findViewById(R.id.edit_voice);
        scrollView = this.findViewById(R.id.voice_complete_scroll_view);
        InsetViewUtil.bindInsetView(this, scrollView);
        ActionBar actionBar = this.getAppCompatActionBar();
        // "audio" is the value of Context.AUDIO_SERVICE.
        audioManager = (AudioManager) this.getApplicationContext().getSystemService("audio");
        if (actionBar != null) {
            actionBar.setActionBarStrategy(new TorreRaActionBarStrategy());
            addSaveAction(actionBar);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the inset binding made by onCreate or by the last configuration change.
        InsetViewUtil.detachInsetView(this, scrollView);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Read again on each resume, so coming back from the background overwrites any typed text
        // with the intent's stored name.
        this.voiceModel = this.getIntent().getParcelableExtra("VOICE_MODEL");
        if (this.voiceModel != null && this.nameEdit != null) {
            this.nameEdit.setText(this.voiceModel.getName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
}
