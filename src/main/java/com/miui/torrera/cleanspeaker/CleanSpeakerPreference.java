/*
 * A settings preference that runs a 30-second speaker-cleaning routine. The start button requests
 * media audio focus. Once focus is granted, the routine is refused if a wired headset, A2DP or BLE
 * output, or remote submix is in use; otherwise it turns sound effects off, raises music volume to
 * its maximum, shows a countdown dialog that cannot be dismissed by the user, plays a raw clip and
 * drives vibration from the timer ticks. A cancel tap, the timer finishing, focus loss, a headset
 * broadcast or release all end in stopCleaning, which tears the run down and restores state.
 * Callers register the headset receiver with registerHeadsetReceiver and must do so before
 * release, which unregisters it.
 */
package com.miui.torrera.cleanspeaker;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.MediaPlayer;
import android.os.CombinedVibration;
import android.os.CountDownTimer;
import android.os.VibrationEffect;
import android.os.VibratorManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.miui.torrera.R;

import app.audio.MqsReporter;
import app.childmode.BtConnectionReceiver;
import app.childmode.ConnectionListener;

import effect.EffectManager;

import headset.HeadsetUtils;

import miuix.androidbasewidget.widget.ProgressBar;
import miuix.appcompat.app.AlertDialog;
import miuix.miuixbasewidget.widget.MessageView;

public class CleanSpeakerPreference extends Preference {
    private static final String TAG = "CleanSpeakerPreference";
    /**
     * Only fills the tips text; the timer length comes from durationMs, so both must change
     * together for the text to match the real run.
     */
    private static final int COUNTDOWN_START_SEC = 30;
    /**
     * Length of the single long vibration started on the first tick, covering roughly the first
     * ten ticks.
     */
    private static final int VIBRATION_DURATION_MS = 10000;
    private static final int VIBRATION_AMPLITUDE = VibrationEffect.MAX_AMPLITUDE;

    /**
     * With tickIntervalMs this gives 30 ticks; their ratio sets the seconds shown and the tick
     * index passed to playVibration.
     */
    private final int durationMs = 30000;
    private final int tickIntervalMs = 1000;

    private AudioManager audioManager;

    private VibratorManager vibratorManager;
    private ConnectionListener headsetListener;
    private IntentFilter intentFilter;
    private BtConnectionReceiver headsetMonitor;
    private MediaPlayer mediaPlayer;
    private AudioFocusRequest focusRequest;  // audio focus request
    private AlertDialog cleaningDialog;         // countdown dialog
    private Button startButton;
    private Button cancelButton;
    private TextView countdownText;
    private MessageView tipsView;
    private ProgressBar progressBar;
    private CountDownTimer countDownTimer;
    /**
     * Stays null until the first start, and restoreAudioEffect selects nothing while it is null.
     */
    private String savedEffect;      // to restore audio effect
    /**
     * Read at construction, on registerHeadsetReceiver and on each start, but written back only by
     * stopCleaning after a run that had a player.
     */
    private int savedVolume;

    public CleanSpeakerPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CleanSpeakerPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setLayoutResource(R.layout.view_clean_speaker);

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // Any loss, including transient and duckable ones, ends the run rather than pausing it.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        switch (focusChange) {
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            case AudioManager.AUDIOFOCUS_LOSS:
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                stopCleaning();
                                audioManager.abandonAudioFocusRequest(focusRequest);
                                break;
                        }
                    }
                })
                .build();
        vibratorManager = (VibratorManager) getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        // The dialog and receiver must exist before anything can reach stopCleaning, which uses
        // cleaningDialog without a null check.
        initReceivers();
        initDialog();
        // Gives savedVolume a value before any run starts.
        saveCurrentVolume();

        EffectManager.getInstance().init(getContext());
        MqsReporter.reportCleanSpeakerCount("open");
    }

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, so this
     * must follow registerHeadsetReceiver.
     */
    public void release() {
        stopCleaning();
        getContext().unregisterReceiver(headsetMonitor);
    }

    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // init start button
        startButton = (Button) holder.findViewById(R.id.v_start_clean);
        // Each bind rewires the newly bound view; startButton always holds the latest one.
        startButton.setOnClickListener(view -> onStartClicked(view));

        // tips
        tipsView = (MessageView) holder.findViewById(R.id.v_clean_tips);
        String tips = getContext().getString(R.string.clean_speaker_tips, COUNTDOWN_START_SEC);
        tipsView.setMessage(tips);
    }

    public void registerHeadsetReceiver() {
        saveCurrentVolume();
        // From here on, every callback of HeadsetEventListener ends a run in progress.
        getContext().registerReceiver(headsetMonitor, intentFilter, Context.RECEIVER_EXPORTED);
    }

    private void startCleaning() {
        Log.d(TAG, "checkDeviceAndPlay");
        // Runs after focus was granted, so a refusal has to give the focus back itself.
        if (isAudioDeviceConnected()) {
            Toast.makeText(getContext(), R.string.clean_speaker_remove_devices, Toast.LENGTH_SHORT).show();
            audioManager.abandonAudioFocusRequest(focusRequest);
            return;
        }

        // Must run before NONE_EFFECT is selected below. Otherwise the effect read here would
        // always be the default one and could not be restored.
        storeCurrentEffect();
        EffectManager.getInstance().setEnabled(EffectManager.NONE_EFFECT, true);
        // Saved after effects are off and before the volume is raised, so the restored value is
        // the user's own level.
        saveCurrentVolume();

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // For example, if the maximum is 15 and the user is at 6, savedVolume is 6 and the stream
        // goes to 15; flags 0 show no volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

        // start count and clean
        startCountdown();
        playCleanSound();

        MqsReporter.reportCleanSpeakerCount("start");
    }

    private void initReceivers(){
        // init headset receiver
        headsetMonitor = new BtConnectionReceiver();
        headsetListener = new HeadsetEventListener();
        headsetMonitor.setListener(headsetListener);
        intentFilter = new IntentFilter();
        // Each of these actions reaches the listener, which stops cleaning whatever the device or
        // state.
        intentFilter.addAction("android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED");
        intentFilter.addAction("android.intent.action.HEADSET_PLUG");
        intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        intentFilter.addAction("android.media.AUDIO_BECOMING_NOISY");
    }

    private void initDialog(){
        Log.d(TAG, "initCleaningDialog");
        // The dialog is built once and reused; setCancelable(false) leaves the cancel button or
        // stopCleaning as the only ways to close it.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.view_clean_speaker_dialog, null);
        countdownText = contentView.findViewById(R.id.v_countdown);
        progressBar = contentView.findViewById(R.id.v_progress);
        cancelButton = contentView.findViewById(R.id.v_cancel);
        cleaningDialog = new AlertDialog.Builder(getContext())
                .setView(contentView)
                .setCancelable(false)
                .create();
        cancelButton.setOnClickListener(view -> onCancelClicked(view));
    }

    private boolean isAudioDeviceConnected(){
        // whether a headphone, bluetooth device or remote submix is in use.
        // if true, playing is cancelled
        if (AudioSystem.DEVICE_STATE_AVAILABLE == AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP, "")
                || AudioSystem.DEVICE_STATE_AVAILABLE == AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_BLE_HEADSET, "")) {
            Log.d(TAG, "a2dp or le");
            return true;
        }
        if (HeadsetUtils.isHeadsetOn(getContext())) {
            Log.d(TAG, "isHeadSetOn");
            return true;
        }
        if (HeadsetUtils.isRemoteSubmix()) {
            Log.d(TAG, "isRemoteSubmix");
            return true;
        }

        return false;
    }

    private void onCancelClicked(View view) {
        stopCleaning();
        // stopCleaning already dismisses a showing dialog, so this second dismiss finds it closed.
        cleaningDialog.dismiss();
    }

    private void onStartClicked(View view){
        requestAudioFocusAndStart();
    }

    private void playCleanSound() {
        Log.d(TAG, "playCleanSound");
        // Frees any earlier player so two clips never play at once.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = MediaPlayer.create(getContext(), R.raw.spk_clean_30s);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA).build();
        mediaPlayer.setAudioAttributes(audioAttributes);
        mediaPlayer.start();
        // Paired with the off value that stopCleaning always sends.
        audioManager.setParameters("status_speaker_clean=on");
    }

    private void saveCurrentVolume(){
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void requestAudioFocusAndStart(){
        int requestResult = audioManager.requestAudioFocus(focusRequest);
        // Delayed or failed requests only log, and nothing starts.
        if (requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            startCleaning();
        } else {
            Log.d(TAG, "failed to request audioFocus");
        }
    }

    /**
     * Prefers the effect saved before cleaning and falls back to the other one, then to the
     * default. If no cleaning has run, savedEffect is null and no effect is selected.
     */
    private void restoreAudioEffect(){
        // Falls back to the other effect when the saved one is unsupported; for example, a saved
        // Dolby on a device supporting only Torrera enables Torrera.
        if (EffectManager.DOLBY_EFFECT.equals(savedEffect)) {
            if(EffectManager.getInstance().isSupported(EffectManager.DOLBY_EFFECT)) {
                EffectManager.getInstance().setEnabled(EffectManager.DOLBY_EFFECT, true);
            } else if(EffectManager.getInstance().isSupported(EffectManager.TORRERA_EFFECT)) {
                EffectManager.getInstance().setEnabled(EffectManager.TORRERA_EFFECT, true);
            } else {
                EffectManager.getInstance().setEnabled(EffectManager.NONE_EFFECT, true);
            }
        } else if(EffectManager.TORRERA_EFFECT.equals(savedEffect)) {
            if(EffectManager.getInstance().isSupported(EffectManager.TORRERA_EFFECT)) {
                EffectManager.getInstance().setEnabled(EffectManager.TORRERA_EFFECT, true);
            } else if(EffectManager.getInstance().isSupported(EffectManager.DOLBY_EFFECT)) {
                EffectManager.getInstance().setEnabled(EffectManager.DOLBY_EFFECT, true);
            } else {
                EffectManager.getInstance().setEnabled(EffectManager.NONE_EFFECT, true);
            }
        } else if(EffectManager.NONE_EFFECT.equals(savedEffect)){
            EffectManager.getInstance().setEnabled(EffectManager.NONE_EFFECT, true);
        }
    }

    private void startCountdown() {
        cleaningDialog.show();
        countDownTimer = new CountDownTimer(durationMs, tickIntervalMs) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division plus one rounds up: 29990 ms left shows 30, and 500 ms left
                // shows 1.
                int countdown = (int) (millisUntilFinished / tickIntervalMs) + 1;
                countdownText.setText(getContext().getResources()
                        .getQuantityString(R.plurals.clean_speaker_countdown_sec,
                                countdown, Integer.valueOf(countdown)));

                // For example, 12000 ms elapsed gives progress 40.0, drawn as 40, and vibration
                // index 12.
                int processed = (int) (durationMs - millisUntilFinished);
                float progress = (processed / ((float) durationMs)) * 100;
                progressBar.setProgress((int) progress, true);
                playVibration(processed/tickIntervalMs);
            }

            @Override
            public void onFinish() {
                // The run is stopped first, so the effect and volume are restored before the toast
                // appears.
                stopCleaning();
                Toast.makeText(getContext(), R.string.clean_speaker_complete, Toast.LENGTH_SHORT).show();
            }
        };
        countDownTimer.start();
    }

    /**
     * Every callback ignores its device and state arguments and ends the run.
     */
    private class HeadsetEventListener implements ConnectionListener {
        @Override
        public void onConnectionStateChanged(String device, int state) {
            stopCleaning();
        }

        @Override
        public void onHeadsetPlugged(int state) {
            stopCleaning();
        }

        @Override
        public void onBecomingNoisy() {
            stopCleaning();
        }

        @Override
        public void onActiveDeviceChanged(String device) {
            stopCleaning();
        }
    }

    /**
     * Index 0 starts the long one-shot; indexes 1 to 10 add nothing while it lasts; from 11 on,
     * each tick adds a heavy click until the timer stops.
     */
    private void playVibration(int times) {
        if (times == 0) {
            // haptic keep 10s
            VibrationEffect hapticEffect = VibrationEffect.createOneShot(
                    VIBRATION_DURATION_MS,
                    VIBRATION_AMPLITUDE
            );
            vibratorManager.vibrate(CombinedVibration.createParallel(hapticEffect));
        }
        if (times > 10) {
            VibrationEffect hapticEffect = VibrationEffect.createPredefined(
                    VibrationEffect.EFFECT_HEAVY_CLICK
            );
            vibratorManager.vibrate(CombinedVibration.createParallel(hapticEffect));
        }
    }

    private void releasePlayer(){
        Log.d(TAG, "stopPlayer");
        if(mediaPlayer != null){
            // Nulling the field afterwards makes later stopCleaning calls see no active run.
            mediaPlayer.pause();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Shared end path for cancel, timer finish, focus loss, headset events and release. The player
     * and timer checks let it run when nothing is playing. It restores the effect and sets the
     * saved volume only when a player was active.
     */
    private void stopCleaning() {
        Log.e(TAG, "stopProcess");
        // Read before releasePlayer clears the field; afterwards it would always be false.
        boolean wasCleaning = mediaPlayer != null;
        releasePlayer();

        if(countDownTimer!=null){
            countDownTimer.cancel();
        }
        // Also cuts short the ten-second one-shot if it is still running.
        vibratorManager.cancel();

        audioManager.setParameters("status_speaker_clean=off");

        // A headset event with no run in progress leaves the effect and volume untouched.
        if (wasCleaning) {
            restoreAudioEffect();
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }
        audioManager.abandonAudioFocusRequest(focusRequest);
        // Guards against dismissing a dialog that was never shown or is already closed.
        if(cleaningDialog.isShowing()){
            cleaningDialog.dismiss();
        }
    }

    private void storeCurrentEffect(){
        savedEffect = EffectManager.getInstance().isEnabled(EffectManager.DOLBY_EFFECT) ? EffectManager.DOLBY_EFFECT :
                (EffectManager.getInstance().isEnabled(EffectManager.TORRERA_EFFECT) ? EffectManager.TORRERA_EFFECT : EffectManager.NONE_EFFECT);
    }
}
