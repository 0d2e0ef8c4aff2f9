/*
 * Records a spoken voice sample while the user holds a button, has the audio service build a
 * voiceprint model from it, and saves that model. onCreate reads the intent extras and builds the
 * views. A press in onTouch checks for headsets and calls, names a new model file and starts or
 * resumes the recorder through startEnroll. Releasing after at least 15 seconds opens a progress
 * dialog that progressRunnable fills by polling AudioManager parameters, and the finish button
 * then stores the model or returns it to the caller. The flags modelReady, enrollStarted,
 * recording and saved, plus modelFileName, carry the state between these steps, and onDestroy uses
 * them to withdraw a file that was never saved.
 */
package com.miui.torrera.voiceprintrecording;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.voice.AudioConfig;
import app.voice.RecordConfigs;
import app.voice.SoundRecorder;

import com.miui.torrera.R;
import com.miui.torrera.util.TorreRaActionBarStrategy;
import com.miui.torrera.view.MyWaveView;

import audio.model.VoicePrintModel;
import app.audio.AudioUtils;
import app.audio.InsetViewUtil;
import app.audio.TorreRaPreferences;
import app.audio.VibrationUtils;
import headset.HeadsetUtils;
import torrera.db.CustomizedSoundDbMaster;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import miuix.animation.Folme;
import miuix.animation.controller.AnimState;
import miuix.animation.property.ViewProperty;
import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.ProgressDialog;

public class RecordingVoiceActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {
    private static final String TAG = "VPR_RecordingVoiceAct";
    private int mode;
    /**
     * Set when the service reports 100 or enrollComplete runs, and cleared at each new press;
     * initViews reads it to show the finish state straight away.
     */
    private boolean modelReady = false;
    /**
     * True from the first startEnroll until releaseRecorder, so later presses in the same session
     * only resume the existing recorder instead of building a new one.
     */
    private boolean enrollStarted;
    /**
     * Set by the finish button; onDestroy withdraws the model file only while this is false.
     */
    private boolean saved = false;
    /**
     * Guards ACTION_UP so that a release whose press was refused or never started a recording does
     * nothing.
     */
    private boolean recording = false;
    /**
     * Read from the IS_NEW_VOICE extra, defaulting to true; it chooses insert or update when
     * saving and what the finish button does.
     */
    private boolean newVoice = true;
    private TextView messageText, recorderStatusText;
    private ProgressDialog generatingDialog;
    private View recorderTotal, recordView, finishTotal;
    private Button finishButton;
    private String modelFileName, storagePath;
    private VoicePrintModel voiceModel;
    private AudioManager audioManager;
    private Context activityContext;
    /**
     * Runs on the main looper, so the recorder's level callback and delayed messages reach the
     * wave view on the UI thread: what 1 stops the animation and what 2 applies the latest
     * waveHeight. Both are sent only after onTouch has looked up waveView.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    waveView.stopAnim();
                    break;
                case 2:
                    waveView.setTargetWaveHeight(waveHeight);
                    break;
                default:
            }
        }
    };
    private MyWaveView waveView;
    private SoundRecorder recorder;
    private AudioConfig audioConfig;
    /**
     * Last level reported by the recorder, written by its listener and read when message 2 is
     * handled.
     */
    private float waveHeight;
    /**
     * Value shown in the generating dialog, from 0 to 100 before the final jump to 105.
     */
    private int progress = 0;
    /**
     * Counts runnable ticks, and so sets both the polling rhythm and the timeout.
     */
    private int index = 0;
    /**
     * Each tick advances the bar by one. While the model is not ready it runs every 200 ms, caps
     * at 99 and polls the service on every tenth tick. Once ready it runs every 10 ms up to 100.
     * For example, readiness seen at index 40 with progress 40 leaves 60 fast ticks, about 0.6 s,
     * before completion.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Log.d(TAG, "run: index " + index + "progress " + progress);
                // With index checked above 125 at 200 ms per tick, generation is abandoned after
                // roughly 25 seconds without a ready report.
                if (index > 125 && !modelReady) {
                    Log.d(TAG, "voiceprint model generate timeout...");
                    showEnrollError();
                    return;
                } else if (index % 10 == 0 && !modelReady) {
                    // Splitting on '=' or ',' takes the second token as the percentage, so
                    // "vpnr=42" gives 42. A reply without that token throws into the catch below,
                    // which ends the enrolment with an error.
                    String[] res = audioManager.getParameters("vpnr").split("[=,]");
                    int enrollSch = Integer.parseInt(res[1]);
                    Log.d(TAG, "getEnrollSchedule: %" + enrollSch);
                    // The code treats 100 as finished and 101 as failure; any other value keeps
                    // polling.
                    if (enrollSch == 100) {
                        modelReady = true;
                    } else if (enrollSch == 101) {
                        Log.d(TAG, "fail to generate model");
                        showEnrollError();
                        return;
                    }
                }

                // The cap at 99 keeps the bar from looking full before the service has confirmed
                // the model.
                progress = modelReady ? Math.min(progress + 1, 100) : Math.min(progress + 1, 99);
                generatingDialog.setProgress(progress);
                // At 100 the task stops rescheduling itself. The second branch also needs
                // modelReady, though progress only reaches 100 in that state.
                if (progress < 100)
                    handler.postDelayed(this, modelReady ? 10 : 200);
                else if (progress == 100 && modelReady) {
                    // 105 matches the dialog maximum set in showGeneratingDialog, so the bar is
                    // drawn completely full before completing.
                    generatingDialog.setProgress(105);
                    enrollComplete();
                }
                index++;
            } catch (Exception e) {
                e.printStackTrace();
                showEnrollError();
            }
        }
    };

    /**
     * Uses the model from the intent or a fresh one, and sets its display name and file name. For
     * a new voice it passes the file name to the audio service, inserts the row and makes its id
     * the selected voice. Otherwise it updates the existing row.
     */
    private void saveVoicePrintData(String modelName, boolean isNewModel) {
        Log.d(TAG, "saveVoicePrintData: " + modelName + "   " + isNewModel);
        if (voiceModel == null) {
            voiceModel = new VoicePrintModel();
        }
        voiceModel.setName(modelName);
        Log.d(TAG, "saveVoicePrintData: modelName = " + modelFileName);
        voiceModel.setModelName(modelFileName);

        if (newVoice) {
            Log.d(TAG, "saveVoicePrintData: setProperty vpnr_filename=" + modelFileName);
            audioManager.setParameters("vpnr_filename=" + modelFileName);
            CustomizedSoundDbMaster.getInstance().insertVoicePrint(this, voiceModel);
            TorreRaPreferences.getInstance(this).setSelectVoiceId(voiceModel.getModelId());
            Log.d(TAG, "saveVoicePrintData: id " + voiceModel.getModelId());
        } else {
            CustomizedSoundDbMaster.getInstance().updateVoicePrint(this, voiceModel);
        }
    }

    /**
     * The dialog cannot be cancelled by the user, so it closes only through enrollComplete or
     * showEnrollError. Both dismiss it, and the listener then releases the recorder on either
     * outcome.
     */
    private void showGeneratingDialog() {
        generatingDialog = new ProgressDialog(this);
        generatingDialog.setMessage(getString(R.string.voice_print_note_generating));
        generatingDialog.setMax(105);
        generatingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        generatingDialog.setCancelable(false);
        generatingDialog.show();
        generatingDialog.setOnDismissListener(
                dialog -> onGeneratingDialogDismissed(dialog));
    }

    /**
     * Only the first call of a session creates the recorder, turns enrolment mode on and starts
     * recording to storagePath plus "input". Every call, including resumes, sends the current file
     * name with a '+' prefix and unpauses the recorder.
     */
    private void startEnroll() {
        boolean stereo_cap = "8".equals(SystemProperties.get("ro.vendor.audio.vpnr.tx.channels"));
        if (stereo_cap) {
            boolean stereo_enroll = "4".equals(SystemProperties.get("ro.vendor.audio.vpnr.enroll.channels"));
        }
        if (!enrollStarted) {
            enrollStarted = true;
            audioConfig = RecordConfigs.resolve();
            audioManager.setParameters("vpnr_enroll=on");

            // The lambda shows a toast about the recording environment whenever SoundRecorder
            // invokes it.
            recorder = new SoundRecorder(activityContext, audioConfig, MediaRecorder.AudioSource.MIC, () -> Toast.makeText(activityContext, R.string.voice_print_toast_environment, Toast.LENGTH_SHORT).show());
            recorder.setOutputPath(storagePath + "input");
            recorder.setLevelListener(level -> {
                waveHeight = level;
                // A send time of 0 lies in the past, so the level update is queued for immediate
                // delivery on the main thread.
                handler.sendEmptyMessageAtTime(2, 0);
            });

            recorder.startRecording();
        }
        audioManager.setParameters("vpnr_enroll_file=+" + modelFileName);
        recorder.setPaused(false);
    }
    /**
     * Only on a tablet with a rotated display and a font scale below 1.5 are both text views fixed
     * at 276 dp. This waits for the first layout pass, and the listener removes itself so it
     * applies once.
     */
    private void changeWidth() {
        int widthDp = 276;
        Configuration configuration = this.getResources().getConfiguration();
        final boolean changeWidth = AudioUtils.isTablet()
                && AudioUtils.isDisplayRotated(this) && configuration.fontScale < 1.5;
        Log.i(TAG, "changeWidth: " + changeWidth);
        if (changeWidth) {
            int width = (int) MyWaveView.dpToPx(this.getApplicationContext(), widthDp);
            final View noteView = this.findViewById(R.id.tv_recording_note);
            final View messageView = this.findViewById(R.id.text_message);
            noteView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    noteView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    ViewGroup.LayoutParams layoutParams = noteView.getLayoutParams();
                    layoutParams.width = width;
                    noteView.setLayoutParams(layoutParams);

                    ViewGroup.LayoutParams layoutParams2 = messageView.getLayoutParams();
                    layoutParams2.width = width;
                    messageView.setLayoutParams(layoutParams2);
                }
            });
        }
    }

    /**
     * Switches the screen to the finish button and resets index and progress so a later generation
     * starts from zero. Dismissing the dialog also releases the recorder through its listener.
     */
    private void enrollComplete() {
        Log.d(TAG, "enrollComplete: ");
        index = 0;
        progress = 0;
        recorderTotal.setVisibility(View.INVISIBLE);
        finishTotal.setVisibility(View.VISIBLE);
        finishTotal.setEnabled(true);
        recorderStatusText.clearComposingText();
        recorderStatusText.setText(R.string.voice_print_finish);
        recorderStatusText.setGravity(Gravity.CENTER);
        finishTotal.setContentDescription(recorderStatusText.getText());
        finishTotal.requestFocus();
        generatingDialog.dismiss();
        handler.removeCallbacks(progressRunnable);

        modelReady = true;
    }

    /**
     * Undoes the generation the same way as completion but keeps the record button, so the user
     * can press and record again.
     */
    private void showEnrollError() {
        index = 0;
        progress = 0;
        generatingDialog.dismiss();
        handler.removeCallbacks(progressRunnable);
        Toast.makeText(activityContext, R.string.voice_print_note_generate_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * recorderTotal acts as the hold-to-record button through onTouch. The description shows the
     * values 15 and 30, and 15 matches the minimum recorded seconds that onTouch requires.
     */
    private void initViews() {
        recorderTotal = findViewById(R.id.recoder_total);
        recorderTotal.setOnTouchListener(this);
        recorderTotal.setVisibility(View.VISIBLE);

        recorderStatusText = findViewById(R.id.recorder_status_text);
        recorderStatusText.setText(R.string.voice_print_press);
        recorderStatusText.setGravity(Gravity.CENTER);
        recorderTotal.setContentDescription(recorderStatusText.getText());
        AudioUtils.applyTextStyle(recorderStatusText, this);

        recordView = findViewById(R.id.record_view_sv);
        InsetViewUtil.bindInsetView(this, recordView);

        messageText = findViewById(R.id.text_message);
        messageText.setText(
                String.format(getString(R.string.voice_print_note_description),
                        15,
                        30));

        finishTotal = findViewById(R.id.finish_total);
        finishTotal.setVisibility(View.INVISIBLE);

        finishButton = findViewById(R.id.finish_button);
        finishButton.setOnClickListener(this);

        // Repeats the finish-state setup from enrollComplete when a model is already marked ready.
        if (modelReady) {
            recorderTotal.setVisibility(View.INVISIBLE);
            finishTotal.setVisibility(View.VISIBLE);
            finishTotal.setEnabled(true);
            recorderStatusText.clearComposingText();
            recorderStatusText.setText(R.string.voice_print_finish);
            recorderStatusText.setGravity(Gravity.CENTER);
            finishTotal.setContentDescription(recorderStatusText.getText());
        }
    }

    private void onGeneratingDialogDismissed(DialogInterface dialog) {
        releaseRecorder();
    }

    /**
     * Keeps the recorder reference but clears enrollStarted, so the next startEnroll builds and
     * starts a new recorder.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
        }
        enrollStarted = false;
    }

    private void saveNewVoicePrint() {
        // The display name for a new voiceprint comes from the database helper; the stored file
        // name is modelFileName.
        String modelName = CustomizedSoundDbMaster.getInstance().getNewVoicePrintName(this);
        boolean isNewModel = true;
        saveVoicePrintData(modelName, isNewModel);
    }

    /**
     * For a new voice it saves, opens the management screen and closes. For an existing voice it
     * sets a result holding the model and the APPLAY_TEST flag while the activity stays open.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finish_button:
                saved = true;
                if (newVoice) {
                    Log.d(TAG, "onClick: newvoice");
                    saveNewVoicePrint();
                    Intent intent = new Intent(RecordingVoiceActivity.this, VoiceprintManageActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Log.d(TAG, "onClick: not new voice");
                    Intent intent = new Intent();
                    intent.putExtra("VOICE_MODEL", voiceModel);
                    intent.putExtra("APPLAY_TEST", true);
                    setResult(RESULT_OK, intent);
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged newConfig " + newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        setTitle(R.string.voice_print_pref_name);
        // A flipped device matches both checks, and the portrait request below is made later and
        // therefore takes effect.
        if (AudioUtils.isTablet() || AudioUtils.isFlippedDevice(getContentResolver())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        ActionBar actionBar = this.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setActionBarStrategy(new TorreRaActionBarStrategy());
        }
        activityContext = this;

        if (AudioUtils.isFlippedDevice(getContentResolver())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The landscape layout is used only on tablets whose display is rotated, matching the
        // condition in changeWidth.
        if (AudioUtils.isTablet() && AudioUtils.isDisplayRotated(this)) {
            setContentView(R.layout.activity_recording_for_voice_print_land);
        } else {
            setContentView(R.layout.activity_recording_for_voice_print);
        }


        Intent intent = getIntent();
        if (intent == null) return;
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        voiceModel = intent.getParcelableExtra("VOICE_MODEL");
        newVoice = intent.getBooleanExtra("IS_NEW_VOICE", true);
        File externalFilesDir = getApplicationContext().getExternalFilesDir(null);
        // requireNonNull throws if the app's external files directory is unavailable, before any
        // views are set up.
        storagePath = Objects.requireNonNull(externalFilesDir).getAbsolutePath() + "/";

        initViews();
        changeWidth();
    }

    @Override
    public void onDestroy() {
        InsetViewUtil.detachInsetView(this, recordView);
        // A model file name exists once any press has started recording. If the finish button was
        // never used, the name is sent back with a '-' prefix, the same form onTouch uses for a
        // replaced file.
        if (!saved && modelFileName != null) {
            Log.d(TAG, "onDestroy: not saved, delete model file");
            audioManager.setParameters("vpnr_enroll_file=-" + modelFileName);
        }
        super.onDestroy();

        releaseRecorder();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The wave view is looked up on every touch event, and the handler relies on this
        // assignment.
        waveView = findViewById(R.id.waveView2);
        AnimState to = new AnimState("to");
        switch (event.getAction()) {
            // Each refusal below returns false and leaves recording false, so the matching release
            // is skipped.
            case MotionEvent.ACTION_DOWN:
                if (HeadsetUtils.isWiredHeadsetOn()) {
                    Toast.makeText(this, R.string.voice_print_note_device, Toast.LENGTH_SHORT).show();
                    return false;
                }
                if (HeadsetUtils.isBluetoothHeadsetOn(activityContext)) {
                    Toast.makeText(this, R.string.voice_print_note_device, Toast.LENGTH_SHORT).show();
                    return false;
                }
                if (audioManager.getMode() == AudioManager.MODE_IN_CALL || audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                    Log.e(TAG, "cannot record while in call!");
                    Toast.makeText(this, R.string.voice_print_note_in_call, Toast.LENGTH_SHORT).show();
                    return false;
                }
                // A new press invalidates any earlier result until the next generation reports
                // ready.
                modelReady = false;
                if (mode == 1)
                    return true;

                // Shrinking the button to 85% gives press feedback, and ACTION_UP scales it back
                // to full size.
                to.add(ViewProperty.SCALE_X, 0.85f).add(ViewProperty.SCALE_Y, 0.85f);
                Folme.useAt(recorderTotal).state().to(to);
                VibrationUtils.vibrate2(this);
                // The file from a previous take is withdrawn before a new timestamped name
                // replaces it.
                if (modelFileName != null) {
                    audioManager.setParameters("vpnr_enroll_file=-" + modelFileName);
                }
                modelFileName = generateFileName();
                Log.d(TAG, "onTouch: getfilename " + modelFileName);
                startEnroll();
                waveView.startAnim();
                recording = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!recording) {
                    Log.w(TAG, "Skip ACTION_UP: recording not started");
                    return false;
                }
                recording = false;
                to.add(ViewProperty.SCALE_X, 1f).add(ViewProperty.SCALE_Y, 1f);
                Folme.useAt(recorderTotal).state().to(to);

                // Recording is paused rather than stopped, so a take that is too short can be
                // resumed if the recorder is not released.
                recorder.setPaused(true);
                waveView.stopAnim();

                Log.d(TAG, "onTouch: record time: " + recorder.getRecordedSeconds());
                // Fewer than 15 recorded seconds releases the recorder, so the next press starts a
                // fresh recording. Otherwise message 1 stops the wave 200 ms later and polling
                // begins 100 ms later.
                if (recorder.getRecordedSeconds() >= 15) {
                    handler.sendEmptyMessageDelayed(1, 200);
                    showGeneratingDialog();
                    handler.postDelayed(progressRunnable, 100);
                } else {
                    Toast.makeText(this, R.string.voice_print_re_record, Toast.LENGTH_SHORT).show();
                    releaseRecorder();
                }

                // Runs after either branch, so the next take counts its seconds from zero.
                recorder.resetRecordTime();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Names are "vpnr_" plus a 14-digit timestamp from year to second plus ".bin", so two presses
     * within the same second produce the same name.
     */
    public String generateFileName() {
        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        return "vpnr_" + df.format(date) + ".bin";
    }
}
