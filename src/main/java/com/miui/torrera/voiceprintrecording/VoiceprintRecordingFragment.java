/*
 * Builds the voiceprint settings list, with one radio preference per stored model; picking one
 * stores its id and passes its file name to audio. onCreatePreferences reads the saved selection
 * and registers an audio-mode listener that disables the radios during calls. It then loads models
 * from the database, possibly creating a default auto-enroll model, and moves the new-voice entry
 * to the end. Child screens report back through onActivityResult, which adds or updates entries.
 * The new-voice entry checks the record-audio permission before it opens the recording screen and
 * finishes the host activity.
 */
package com.miui.torrera.voiceprintrecording;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.miui.torrera.R;
import com.miui.torrera.view.RadioButtonCanClickPreference;
import com.miui.torrera.view.VoicePrintClickListener;

import audio.model.VoicePrintModel;
import app.audio.TorreRaPreferences;
import torrera.db.CustomizedSoundDbMaster;
import preference.dialog.BasePreferenceFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import miuix.appcompat.app.AppCompatActivity;
import miuix.preference.TextPreference;

/**
 * Lists the voiceprint models as radio preferences. The chosen id is stored in TorreRaPreferences
 * and sent to audio as vpnr_filename. The list state is kept in static fields so
 * VoiceCompleteActivity can edit it directly, and these fields outlive the fragment.
 */
public class VoiceprintRecordingFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {
    /**
     * Looked up by the same key as newVoicePreference, so both fields hold the same preference.
     */
    public static TextPreference newVoiceEntry;
    static TextPreference newVoicePreference;
    /**
     * Id of the checked model; it stays -1001 until onCreatePreferences loads the stored one.
     */
    public static long selectedVoiceId = -1001;
    public static PreferenceCategory voiceCategory;
    /**
     * RadioButtonCanClickPreference entries in display order. loadVoiceItems clears it, and
     * VoiceCompleteActivity.deleteVoice edits it in place.
     */
    public static List voicePreferences = new ArrayList();
    AudioManager audioManager;
    /**
     * Latest audio mode. The listener writes it on the executor thread and isInCall reads it on
     * the UI thread.
     */
    private int audioMode;
    private ExecutorService modeExecutor;

    /**
     * Set in onAttach and used as the context for database and preference calls, including from
     * VoiceCompleteActivity.
     */
    static AppCompatActivity activity;
    Context context;
    /**
     * Ids already added, which addVoicePreference checks to reject duplicates; unlike
     * voicePreferences, this list belongs to the instance.
     */
    private List voiceIds = new ArrayList();

    /**
     * The callback runs on modeExecutor. It records the mode there and switches to the UI thread
     * for the preference changes.
     */
    AudioManager.OnModeChangedListener modeChangedListener = new AudioManager.OnModeChangedListener() {
        private void refresh() {
            VoiceprintRecordingFragment.onModeChangedRefresh(VoiceprintRecordingFragment.this);
        }

        @Override
        public void onModeChanged(int mode) {
            VoiceprintRecordingFragment.setAudioMode(VoiceprintRecordingFragment.this, mode);
            activity.runOnUiThread(() -> refresh());
        }
    };

    /**
     * Inserts a model with a generated name and the fixed file name vpnr_enroll.bin. It then
     * stores the id returned by the insert as the Mtb voice id, so later loads can find that
     * model.
     */
    private VoicePrintModel createDefaultModel() {
        VoicePrintModel voiceModel = new VoicePrintModel();
        voiceModel.setName(CustomizedSoundDbMaster.getInstance().getNewVoicePrintName(activity));
        voiceModel.setModelName("vpnr_enroll.bin");
        long voice_id = CustomizedSoundDbMaster.getInstance().insertVoicePrint(activity, voiceModel);
        TorreRaPreferences.getInstance(activity).setMtbVoiceId(voice_id);
        Log.d("VPR_VoiceprintRecordingFragment", "create mtb model : " + voiceModel);
        return voiceModel;
    }

    /**
     * Linear scan for the entry whose payload id equals selectedVoiceId; returns null when nothing
     * matches or the list is empty.
     */
    private VoicePrintModel findSelectedModel() {
        for (int i = 0; i < voicePreferences.size(); i++) {
            RadioButtonCanClickPreference pref = (RadioButtonCanClickPreference) voicePreferences.get(i);
            VoicePrintModel model = (VoicePrintModel) pref.getPayload();
            Log.d("VPR_VoiceprintRecordingFragment", "Model: " + model + ", mSelectedVoice: " + selectedVoiceId);
            if (model.getModelId() == selectedVoiceId) {
                return model;
            }
        }
        return null;
    }

    private void initNewVoiceButton() {
        newVoicePreference = (TextPreference) this.findPreference("recording_new_voiceprint");
        newVoicePreference.setOnPreferenceClickListener(VoiceprintRecordingFragment.this::onNewVoiceClicked);
    }

    /**
     * Both a phone call and a communication session count as being in a call.
     */
    private boolean isInCall() {
        return this.audioMode == AudioManager.MODE_IN_CALL || this.audioMode == AudioManager.MODE_IN_COMMUNICATION;
    }

    /**
     * Without the permission, the answer arrives in onRequestPermissionsResult, which repeats the
     * start-and-finish step. Returning false leaves the click unconsumed.
     */
    private boolean onNewVoiceClicked(Preference preference) {
        // Request code 100 is matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 100);
        } else {
            // Finishing the host activity means going back from the recording screen does not
            // return to this list.
            startActivity(new Intent(context, RecordingVoiceActivity.class));
            getActivity().finish();
        }
        return false;
    }

    /**
     * Unchecks every other radio and makes this radio's model the selection. It does not check the
     * given radio, so callers call setChecked(true) afterwards.
     */
    private void applyPreference(RadioButtonCanClickPreference radioPreference) {
        for (int i = 0; i < voicePreferences.size(); i++) {
            RadioButtonCanClickPreference pref = (RadioButtonCanClickPreference) voicePreferences.get(i);
            Log.d("VPR_VoiceprintRecordingFragment", "refreshAndSetVoice: radio " + pref);
            if (pref != radioPreference) {
                pref.setChecked(false);
            }
        }
        VoicePrintModel model = (VoicePrintModel) radioPreference.getPayload();
        Log.d("VPR_VoiceprintRecordingFragment", "refreshAndSetVoice: model:" + model);
        setSelectedVoice(model);
    }
    /**
     * Runs on every mode change. It shows a toast while in a call and enables each radio only
     * outside calls: entering MODE_IN_CALL disables them all, and returning to normal enables them
     * again.
     */
    private void refreshCallState() {
        if (this.isInCall()) {
            Toast.makeText(this.context, R.string.voice_print_change_in_call, Toast.LENGTH_SHORT).show();
        }
        for (int i = 0; i < VoiceprintRecordingFragment.voicePreferences.size(); i++) {
            RadioButtonCanClickPreference pref = (RadioButtonCanClickPreference) VoiceprintRecordingFragment.voicePreferences.get(i);
            pref.setEnabled(!this.isInCall());
        }
    }

    /**
     * Keeps the static id, the stored preference and audio in step. For example, file name
     * vpnr_enroll.bin sends vpnr_filename=vpnr_enroll.bin.
     */
    private void setSelectedVoice(final VoicePrintModel model) {
        selectedVoiceId = model.getModelId();
        TorreRaPreferences.getInstance(activity).setSelectVoiceId(selectedVoiceId);
        Log.d("VPR_VoiceprintRecordingFragment", "mSelecteVoice: " + model.getModelId() + ",vpnr_filename=" + model.getModelName());
        audioManager.setParameters("vpnr_filename=" + model.getModelName());
    }

    /**
     * Gives each entry whose payload id matches the new model as payload, click callback and
     * title; an unchecked match also becomes the selection. Null models and entries without a
     * payload are skipped, and the loop does not stop at the first match.
     */
    private void updateVoiceItem(final VoicePrintModel model) {
        VoicePrintModel listedModel;
        if (model == null) return;
        Log.d("VPR_VoiceprintRecordingFragment",
                "updateItemforVoice: update voice to : " + model.getModelId() + "preferenceList size: " + voicePreferences.size());
        for (int i = 0; i < voicePreferences.size(); i++) {
            RadioButtonCanClickPreference pref = (RadioButtonCanClickPreference) voicePreferences.get(i);
            if (pref == null || pref.getPayload() == null ) continue;
            listedModel = (VoicePrintModel) pref.getPayload();
            Log.d("VPR_VoiceprintRecordingFragment", "updateItemforVoice: " + listedModel);
            if (listedModel.getModelId() == model.getModelId()) {
                pref.setPayload(model);
                pref.setClickCallback(new VoicePrintClickListener(activity, this, model));
                pref.setTitle(model.getName());
                if (!pref.isChecked()) {
                    applyPreference(pref);
                    pref.setChecked(true);
                }
            }
        }
    }

    /**
     * Called on the executor thread from the mode listener.
     */
    static void setAudioMode(VoiceprintRecordingFragment fragment, int mode) {
        fragment.audioMode = mode;
    }


    /**
     * Called on the UI thread, through runOnUiThread.
     */
    static void onModeChangedRefresh(VoiceprintRecordingFragment fragment) {
        fragment.refreshCallState();
    }

    private void registerModeListener() {
        // Covers a call already active when the list opens, because the listener only reports
        // later changes.
        if (this.isInCall()) {
            Toast.makeText(this.context, R.string.voice_print_change_in_call, Toast.LENGTH_SHORT).show();
        }
        // A new executor is created on each registration. The listener is removed and the executor
        // shut down in onDestroy.
        modeExecutor = Executors.newSingleThreadExecutor();
        this.audioManager.addOnModeChangedListener(modeExecutor, this.modeChangedListener);
    }

    /** @noinspection UnusedReturnValue*/
    public RadioButtonCanClickPreference addVoicePreference(final VoicePrintModel model) {
        // Rejects duplicates by model id, so calling this twice for one model adds one entry. The
        // null return is how onActivityResult tells a listed model from a new one.
        if (model == null || voiceIds.contains(model.getModelId())) {
            Log.d("VPR_VoiceprintRecordingFragment", "addItem: won't do, model " + (model == null? null : model.getModelId()));
            return null;
        }
        Log.d("VPR_VoiceprintRecordingFragment", "addItem: "+ model.getName() + "    "+ model.getModelId() + "    " + selectedVoiceId);
        RadioButtonCanClickPreference radioPreference = new RadioButtonCanClickPreference(this.getPreferenceManager().getContext());
        radioPreference.setPayload(model);
        radioPreference.setEnabled(!this.isInCall());
        radioPreference.setTitle(model.getName());
        // Not persisted, so the check state stays out of shared preferences. The check and the
        // default value both follow whether this model is the stored selection.
        radioPreference.setPersistent(false);
        radioPreference.setChecked(model.getModelId() == selectedVoiceId);
        radioPreference.setDefaultValue(model.getModelId() == selectedVoiceId);
        // The key joins id and name; for example, id 5 and name Voice 1 give 5Voice 1.
        radioPreference.setKey(model.getModelId() + model.getName());
        radioPreference.setClickCallback(new VoicePrintClickListener(activity, VoiceprintRecordingFragment.this,model));
        radioPreference.setOnPreferenceChangeListener(this);
        voicePreferences.add(radioPreference);
        voiceIds.add(model.getModelId());
        // Added to the category after the list and the id set, so all three keep the same order.
        voiceCategory.addPreference(radioPreference);
        return radioPreference;
    }

    /**
     * Rebuilds the list from the database. When auto-enroll is on and configured, the stored Mtb
     * id must appear among the loaded models. If it does not, a default model is created and
     * appended, and it becomes the selection only when the database returned no models.
     */
    public void loadVoiceItems() {
        List voiceList = CustomizedSoundDbMaster.getInstance().queryVoicePrints(activity);
        Log.d("VPR_VoiceprintRecordingFragment", "addVoiceItem: " + voiceList);
        boolean mayNeedNew = false;
        boolean hasNewExist = false;
        long newVocie_id = 0;
        if (VoicePrintModel.AUTO_ENROLL_ENABLED && VoicePrintModel.isEnrollConfigured()) {  //may be need to create new model when no model existed
            mayNeedNew = true;
            newVocie_id = TorreRaPreferences.getInstance(activity).getMtbVoiceId();
        }
        // The list is static, so clearing it drops entries left behind by an earlier fragment
        // instance.
        voicePreferences.clear();
        if (voiceList != null && !voiceList.isEmpty()) {
            for (VoicePrintModel model : (List<VoicePrintModel>)voiceList) {
                Log.d("VPR_VoiceprintRecordingFragment", "addVoiceItem: " + model);
                addVoicePreference(model);
                if (VoicePrintModel.AUTO_ENROLL_ENABLED && model.getModelId() == newVocie_id) {
                    hasNewExist = true;
                }
            }
        }
        if (mayNeedNew && !hasNewExist) {
            VoicePrintModel defaultModel = createDefaultModel();
            if (voiceList == null || voiceList.isEmpty()) {
                setSelectedVoice(defaultModel);   // only one , so set as current
            }
            addVoicePreference(defaultModel);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("VPR_VoiceprintRecordingFragment", "onActivityResult: requestcode " + requestCode + " resultcode: " + resultCode);
        // A missing model falls back to the current selection, which may itself be null.
        if (resultCode != Activity.RESULT_OK || intent == null) return;
        VoicePrintModel model = intent.getParcelableExtra("VOICE_MODEL");
        Log.d("VPR_VoiceprintRecordingFragment", "Result model: " + model + ", current Model: " + findSelectedModel());
        if (model == null) model = findSelectedModel();
        // For request 1001, a model whose id is not yet listed is added and checked, and it
        // becomes the selection only when APPLAY_TEST is true. A model that is already listed is
        // updated instead. Request 1002 only updates.
        if (requestCode == 1001) {
            RadioButtonCanClickPreference radioPreference = this.addVoicePreference(model);
            if (radioPreference != null) {
                boolean isApply = intent.getBooleanExtra("APPLAY_TEST", false);
                if (isApply) {
                    Log.d("VPR_VoiceprintRecordingFragment", "onActivityResult: isApply");
                    this.applyPreference(radioPreference);
                }
                radioPreference.setChecked(true);
            } else {
                updateVoiceItem(model);
            }
        } else if (requestCode == 1002) {
            updateVoiceItem(model);
        } else {
            Log.e("VPR_VoiceprintRecordingFragment", "onActivityResult: no touch tag");
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be an AppCompatActivity.
        activity = (AppCompatActivity) context;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.record_for_voice_print_fragment, rootKey);
        // The stored selection is read before loadVoiceItems, so each new radio can be compared
        // against it.
        selectedVoiceId = TorreRaPreferences.getInstance(activity).getSelectVoiceId();
        Log.d("VPR_VoiceprintRecordingFragment", "onCreatePreferences: selecteVoice " + selectedVoiceId);
        context = getContext();
        voiceCategory = (PreferenceCategory) this.findPreference("voice_print_recording");
        audioManager = (AudioManager) context.getSystemService("audio");
        // The initial mode makes isInCall correct before any change event arrives.
        audioMode = audioManager.getMode();
        this.registerModeListener();
        loadVoiceItems();
        newVoiceEntry = (TextPreference) findPreference("recording_new_voiceprint");
        newVoiceEntry.setOrder(voiceCategory.getPreferenceCount());          //reset added button order to last one
        initNewVoiceButton();
    }

    @Override
    public void onDestroy() {
        // Undoes registerModeListener: mode callbacks stop and the executor thread is allowed to
        // end.
        super.onDestroy();
        audioManager.removeOnModeChangedListener(modeChangedListener);
        modeExecutor.shutdown();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The radios are updated by hand, and false is returned so the framework does not apply
        // the new value itself.
        if (preference instanceof RadioButtonCanClickPreference) {
            Log.d("VPR_VoiceprintRecordingFragment", "onPreferenceChange: " + preference);
            RadioButtonCanClickPreference radioPreference = (RadioButtonCanClickPreference) preference;
            applyPreference(radioPreference);
            radioPreference.setChecked(true);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty grantResults means the request was cancelled.
        if (requestCode != 100 || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
        // The same start-and-finish step as onNewVoiceClicked, now that the permission is held.
        startActivity(new Intent(context, RecordingVoiceActivity.class));
        getActivity().finish();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
}
