/*
 * Runs a 30-second speaker cleaning. After its checks pass, it saves the current sound effect and
 * music volume, turns effects off and sets music volume to maximum. It then plays a cleaning sound
 * while a non-cancelable dialog counts down with progress and vibration. The sound comes either
 * from a raw clip through MediaPlayer or from a sine wave generated on PlaybackThread into an
 * AudioTrack, chosen once by the useAudioTrack property. stopProcess is the shared teardown,
 * reached from cancel, focus loss, onPause, headset events, clip completion and timer finish; it
 * undoes playback, timer, vibration, effect, volume and focus.
 */
package com.miui.torrera.cleanspeaker;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.AudioSystem;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CombinedVibration;
import android.os.CountDownTimer;
import android.os.SystemProperties;
import android.os.VibrationEffect;
import android.os.VibratorManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.miui.torrera.R;

import java.util.List;

import app.childmode.BtConnectionReceiver;
import app.childmode.ConnectionListener;
import app.audio.InsetViewUtil;
import app.audio.MqsReporter;
import effect.EffectManager;
import headset.HeadsetUtils;

import miuix.androidbasewidget.widget.ProgressBar;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.BottomButtonBar;
import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.ActivitySetup;
import miuix.miuixbasewidget.widget.MessageView;

public class CleanSpeakerActivity extends AppCompatActivity {
    private static final String TAG = "CleanSpeakerActivity";
    /**
     * Read once when the class loads. False, the default, selects the MediaPlayer clip path
     * everywhere playback is started, checked or stopped.
     */
    private static final boolean useAudioTrack = SystemProperties.getBoolean("ro.vendor.audio.clean_speaker.use.audiotrack", false);
    /**
     * Tone frequency in Hz, 800 unless the property is set. Being an int keeps the sine's phase
     * continuous when fillSineWaveBuffer wraps sampleIndex every 48000 samples.
     */
    private static final int f0Frequency = SystemProperties.getInt("ro.vendor.audio.clean_speaker.f0_frequency", 800);
    /**
     * Minimum buffer size for 48 kHz stereo 32-bit output. It sizes both the AudioTrack and
     * waveBuffer, so each write hands the track one whole minimum buffer. The format here must
     * match the AudioFormat built in playWithAudioTrack.
     */
    private static final int minBufferSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_32BIT);
    /**
     * Global setting that is written to 0 while a run starts and put back afterwards to the value
     * read at onResume.
     */
    private static final String KEY_IGNORE_MUSIC_FOCUS_REQ = "key_ignore_music_focus_req";

    private BottomButtonBar bottomButtonBar;

    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private ProgressBar progressBar;
    private TextView countdownText;
    private Button cancelButton;
    private AlertDialog cleaningDialog;
    private CountDownTimer countDownTimer;
    private VibratorManager vibratorManager;
    private View scrollView;
    private MessageView tipsView;
    private MediaPlayer mediaPlayer;
    private int savedVolume;
    /**
     * True only between recordCurrentVolume and the next stopProcess, so savedVolume and
     * savedEffect are restored at most once per run.
     */
    private boolean volumeRecorded;
    /**
     * Snapshot of the global setting taken at each onResume; setIgnoreMusicFocus(true) writes this
     * snapshot back.
     */
    private boolean ignoreMusicFocus;
    private BtConnectionReceiver headsetReceiverManager;
    private ConnectionListener bluetoothListener;
    private IntentFilter headsetIntentFilter;
    private String savedEffect;
    /**
     * 30000 ms in 1000 ms ticks gives 30 ticks, the same 30 seconds passed to the tips text and
     * played by the raw clip.
     */
    private final int countdownDuration = 30000;
    private final int tickIntervalMs = 1000;
    private AudioTrack audioTrack;
    private PlaybackThread playbackThread;
    /**
     * Kept across buffers, so each buffer continues the wave where the last one stopped.
     */
    private int sampleIndex = 0;
    private byte[] waveBuffer = new byte[minBufferSize];

    /**
     * Refills waveBuffer and writes it in a loop. WRITE_BLOCKING makes each write wait for room in
     * the track, which paces the loop to playback speed. running is volatile so the loop sees the
     * main thread's stopThread.
     */
    private class PlaybackThread extends Thread {
        private volatile boolean running = true;

        public PlaybackThread(String name) {
            super(name);
        }

        /**
         * Only clears the flag. The loop exits after its current write returns, which is why
         * stopAudioTrack also interrupts and joins.
         */
        public void stopThread() {
            Log.d(TAG, "stopThread");
            running = false;
        }

        @Override
        public void run() {
            while (running) {
                fillSineWaveBuffer();
                audioTrack.write(waveBuffer, 0, waveBuffer.length, AudioTrack.WRITE_BLOCKING);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivitySetup.apply(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.activity_clean_speaker);
        scrollView = findViewById(R.id.v_scroll_view);
        InsetViewUtil.bindInsetView(this, scrollView);
        tipsView = findViewById(R.id.v_clean_tips);
        tipsView.setMessage(getString(R.string.clean_speaker_tips, 30));
        bottomButtonBar = BottomButtonBar.builder()
                .addButton(0, getString(R.string.clean_speaker_start_clean), v -> onStartClick(v))
                .build();
        setBottomButtonBar(bottomButtonBar);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // Transient focus. Any kind of loss, including the duckable one, stops the run and gives
        // the focus back.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(audioAttributes)
                .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        switch (focusChange) {
                            case AudioManager.AUDIOFOCUS_LOSS:
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                stopProcess();
                                audioManager.abandonAudioFocusRequest(focusRequest);
                            break;
                        }
                    }
                })
                .build();
        vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        // The receiver objects must exist before onResume registers them, and the dialog must
        // exist before any start shows it.
        initHeadsetReceiver();
        initCleaningDialog();
        // Initialised here, before storeCurrentEffect and restoreAudioEffect use it.
        EffectManager.getInstance().init(this);
        MqsReporter.reportCleanSpeakerCount("open");
        checkBluetoothPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, since the global setting can change while this screen is
        // away.
        ignoreMusicFocus = isIgnoreMusicFocusSet();
        // Paired with unregisterReceiver in onPause, so headset events stop a run only while the
        // screen is in front.
        registerReceiver(headsetReceiverManager, headsetIntentFilter, Context.RECEIVER_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen mid-run stops it, which restores volume and effect before the
        // receiver is removed.
        if (useAudioTrack) {
            if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                stopProcess();
            }
        } else {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                stopProcess();
            }
        }
        unregisterReceiver(headsetReceiverManager);
    }

    @Override
    protected void onDestroy() {
        InsetViewUtil.detachInsetView(this, scrollView);
        super.onDestroy();
    }

    private void checkBluetoothPermission() {
        Log.d(TAG, "check permission");
        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.BLUETOOTH_CONNECT);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Asks for BLUETOOTH_CONNECT with request code 1000 when it is not yet granted.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT
            }, 1000);
        }
    }

    private void onCancelClick(View v) {
        stopProcess();
        cleaningDialog.dismiss();
    }

    private void onStartClick(View v) {
        startCleaning();
    }

    /**
     * Refuses to start while a microphone recording is active or the audio mode is not normal, for
     * example during a call. Both cases show the same unavailable toast.
     */
    private void startCleaning() {
        if (isMicInUse()) {
            Log.d(TAG, "mic in use");
            Toast.makeText(this, R.string.clean_speaker_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
            Log.d(TAG, "unsupported mode");
            Toast.makeText(this, R.string.clean_speaker_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }

        // Writes 0 before asking for focus; if focus is denied, the value read at onResume is
        // written back.
        setIgnoreMusicFocus(false);
        int result = audioManager.requestAudioFocus(focusRequest);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            checkDeviceAndPlay();
        } else {
            setIgnoreMusicFocus(true);
            Log.d(TAG, "failed to request audioFocus");
        }
    }

    /**
     * Writes 1 only when ignore is true and the onResume snapshot was 1; every other case writes
     * 0. With a snapshot of 1, false gives 0 and true gives 1 again; with a snapshot of 0, both
     * give 0.
     */
    private void setIgnoreMusicFocus(boolean ignore) {
        if (!ignore || !ignoreMusicFocus) {
            Settings.Global.putInt(getContentResolver(), KEY_IGNORE_MUSIC_FOCUS_REQ, 0);
            return;
        }
        Settings.Global.putInt(getContentResolver(), KEY_IGNORE_MUSIC_FOCUS_REQ, 1);
    }

    /**
     * A missing setting reads as 0, meaning not set.
     */
    private boolean isIgnoreMusicFocusSet() {
        int mode;
        mode  = Settings.Global.getInt(getContentResolver(), KEY_IGNORE_MUSIC_FOCUS_REQ, 0);
        return mode == 1;
    }

    private void checkDeviceAndPlay() {
        Log.d(TAG, "checkDeviceAndPlay");
        // Each rejection below writes back the setting and abandons the focus that startCleaning
        // just obtained.
        if (isHeadsetOrBluetoothConnected()) {
            setIgnoreMusicFocus(true);
            audioManager.abandonAudioFocusRequest(focusRequest);
            Toast.makeText(this, R.string.clean_speaker_remove_devices, Toast.LENGTH_SHORT).show();
            return;
        }
        if (HeadsetUtils.isRemoteSubmix()) {
            Log.d(TAG, "isRemoteSubmix");
            setIgnoreMusicFocus(true);
            audioManager.abandonAudioFocusRequest(focusRequest);
            Toast.makeText(this, R.string.clean_speaker_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        // A run that is already playing is left alone.
        if (useAudioTrack) {
            if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                Log.w(TAG, "is playing");
                return;
            }
        } else {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                Log.w(TAG, "is playing");
                return;
            }
        }
        // Effect and volume are saved before they are changed, so stopProcess has values to
        // restore.
        storeCurrentEffect();
        recordCurrentVolume();
        EffectManager.getInstance().setEnabled(EffectManager.NONE_EFFECT, true);
        // Flag 0 sets maximum music volume without showing the volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        // The dialog and timer start before playback. If the AudioTrack then fails to play,
        // stopProcess cancels the timer and closes the dialog.
        startCountdown();
        if (useAudioTrack) {
            playWithAudioTrack();
        } else {
            playCleanSoundByMediaPlayer();
        }

        MqsReporter.reportCleanSpeakerCount("start");
    }

    /**
     * Scans active recordings and treats six sources as microphone use. Null entries are skipped,
     * and an empty list gives false.
     */
    private boolean isMicInUse() {
        List<AudioRecordingConfiguration> activeRecordings =
                audioManager.getActiveRecordingConfigurations();
        for (AudioRecordingConfiguration config : activeRecordings) {
            if (config != null) {
                int source = config.getAudioSource();
                if (source == MediaRecorder.AudioSource.MIC
                        || source == MediaRecorder.AudioSource.VOICE_COMMUNICATION
                        || source == MediaRecorder.AudioSource.VOICE_RECOGNITION
                        || source == MediaRecorder.AudioSource.VOICE_CALL
                        || source == MediaRecorder.AudioSource.VOICE_PERFORMANCE
                        || source == MediaRecorder.AudioSource.UNPROCESSED) {
                    return true; // 只要有首个目标为true，不再检测
                }
            }
        }
        return false;
    }

    /**
     * Checks the Bluetooth A2DP and LE states before the wired headset, and returns true on the
     * first one found.
     */
    private boolean isHeadsetOrBluetoothConnected() {
        // An available A2DP or LE audio device counts as connected.
        if (AudioSystem.DEVICE_STATE_AVAILABLE == AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP, "")
            || AudioSystem.DEVICE_STATE_AVAILABLE == AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_BLE_HEADSET, "")) {
            Log.d(TAG, "a2dp or le");
            return true;
        } else if (HeadsetUtils.isHeadsetOn(this)) {
            Log.d(TAG, "isHeadSetOn");
            return true;
        }
        return false;
    }

    private void recordCurrentVolume() {
        // Sets volumeRecorded along with the saved value, so stopProcess knows there is a volume
        // to restore.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d(TAG, "recordCurrentVolume: " + savedVolume);
        volumeRecorded = true;
    }

    /**
     * Collects five broadcast actions covering Bluetooth device and adapter changes, wired
     * plugging and becoming noisy. HeadsetStateListener turns each callback into stopProcess.
     */
    private void initHeadsetReceiver() {
        headsetReceiverManager = new BtConnectionReceiver();
        bluetoothListener = new HeadsetStateListener();
        headsetReceiverManager.setListener(bluetoothListener);
        headsetIntentFilter = new IntentFilter();
        headsetIntentFilter.addAction(BluetoothHeadset.ACTION_ACTIVE_DEVICE_CHANGED);
        headsetIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        headsetIntentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        headsetIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        headsetIntentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    }

    private void initCleaningDialog() {
        Log.d(TAG, "initCleaningDialog");
        View dialogView = LayoutInflater.from(this).inflate(R.layout.view_clean_speaker_dialog,
                null);
        countdownText = dialogView.findViewById(R.id.v_countdown);
        progressBar = dialogView.findViewById(R.id.v_progress);
        cancelButton = dialogView.findViewById(R.id.v_cancel);

        // Not cancelable, so back and outside taps leave it open; only the cancel button or
        // stopProcess dismisses it.
        cleaningDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        cancelButton.setOnClickListener(v -> onCancelClick(v));
    }

    private void startCountdown() {
        cleaningDialog.show();
        countDownTimer = new CountDownTimer(countdownDuration, tickIntervalMs) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds the remaining time up to whole seconds: 29990 ms left gives 29 + 1 = 30,
                // and 500 ms left gives 1.
                int countSecond = (int) (millisUntilFinished / tickIntervalMs) + 1;

                countdownText.setText(getResources().getQuantityString(
                        R.plurals.clean_speaker_countdown_sec, countSecond, countSecond));
                long elapsed = countdownDuration - millisUntilFinished;
                // Percentage of time used: 15000 ms elapsed of 30000 gives 50.
                int currentProgress = (int) (elapsed / (float) countdownDuration * 100.0F);
                progressBar.setProgress(currentProgress, true);

                // The cast applies to elapsed before the division, so this is whole seconds
                // elapsed: 11010 ms gives 11.
                vibrateOnTick((int) elapsed / tickIntervalMs);
            }

            @Override
            public void onFinish() {
                // Only the AudioTrack path stops here; the MediaPlayer path stops from the clip's
                // completion listener.
                if (useAudioTrack) {
                    stopProcess();
                    Toast.makeText(getApplicationContext(), R.string.clean_speaker_complete,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.start();
    }

    /**
     * Each tick after second 10 sends one heavy click, so from second 11 on the phone clicks once
     * a second.
     */
    private void vibrateOnTick(int currentSecond) {
        if (currentSecond == 0) {
            // 10000 ms at full amplitude covers seconds 0 to 10, when no clicks are sent.
            VibrationEffect effect = VibrationEffect.createOneShot(10000,
                    VibrationEffect.MAX_AMPLITUDE);
            vibratorManager.vibrate(CombinedVibration.createParallel(effect));
        } else if (currentSecond > 10) {
            VibrationEffect effect = VibrationEffect.createPredefined(VibrationEffect
                    .EFFECT_HEAVY_CLICK);
            vibratorManager.vibrate(CombinedVibration.createParallel(effect));
        }
    }

    private void stopPlayer() {
        Log.d(TAG, "stopPlayer");
        // Nulling the player after release lets later isPlaying checks see that nothing is
        // playing.
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void stopAudioTrack() {
        Log.d(TAG, "stopAudioTrack");
        // Clears the loop flag, interrupts the thread, then waits up to 1 s for it to end before
        // the track is stopped and released under it.
        if (playbackThread != null) {
            playbackThread.stopThread();
            try {
                playbackThread.interrupt();
                playbackThread.join(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, "Stop player interrupted", e);
            }
            playbackThread = null;
        }

        if (audioTrack != null) {
            try {
                // stop throws IllegalStateException when the track was never initialised; the
                // error is logged and the track is still released.
                audioTrack.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "AudioTrack.stop failed: " + e.getMessage());
            }
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Can be reached more than once per run, for example by cancel and then onPause. Playback
     * objects and the timer are checked for null, and the effect and volume restore is guarded by
     * volumeRecorded.
     */
    private void stopProcess() {
        Log.d(TAG, "stopProcess");
        if (useAudioTrack) {
            stopAudioTrack();
        } else {
            stopPlayer();
        }
        // Writes back the value of the global setting read at onResume.
        setIgnoreMusicFocus(true);

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        vibratorManager.cancel();
        // Turns off the status that the play methods set to on once playback starts.
        audioManager.setParameters("status_speaker_clean=off");
        if (volumeRecorded) {
            // Effect is restored before volume. volumeRecorded is cleared so a second call does
            // not restore stale values.
            restoreAudioEffect();
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            Log.d(TAG, "restore volume: " + savedVolume);
            volumeRecorded = false;
        }
        audioManager.abandonAudioFocusRequest(focusRequest);

        // Dismisses only when shown, since stopProcess also runs when no run is in progress.
        if (cleaningDialog.isShowing()) {
            cleaningDialog.dismiss();
        }
    }

    /**
     * Every headset, Bluetooth or becoming-noisy event ends the run, whatever the new state is.
     */
    private class HeadsetStateListener implements ConnectionListener {
        @Override
        public void onConnectionStateChanged(String deviceName, int state) {
            stopProcess();
        }

        @Override
        public void onHeadsetPlugged(int state) {
            stopProcess();
        }

        @Override
        public void onActiveDeviceChanged(String deviceName) {
            stopProcess();
        }

        @Override
        public void onBecomingNoisy() {
            stopProcess();
        }
    }

    /**
     * Records the first of the two effect constants that reports enabled, else NONE_EFFECT.
     */
    private void storeCurrentEffect() {
        if (EffectManager.getInstance().isEnabled(EffectManager.DOLBY_EFFECT)) {
            savedEffect = EffectManager.DOLBY_EFFECT;
        } else if (EffectManager.getInstance().isEnabled(EffectManager.TORRERA_EFFECT)) {
            savedEffect = EffectManager.TORRERA_EFFECT;
        } else {
            savedEffect = EffectManager.NONE_EFFECT;
        }
        Log.d(TAG, "storeCurrentEffect " + savedEffect);
    }

    /**
     * Turns the saved effect back on if the device supports it, otherwise the other of the two
     * effects, otherwise NONE_EFFECT. A null savedEffect matches no branch and changes nothing.
     */
    private void restoreAudioEffect() {
        Log.d(TAG, "restoreAudioEffect " + savedEffect);
        if (EffectManager.DOLBY_EFFECT.equals(savedEffect)) {
            if (EffectManager.getInstance().isSupported(EffectManager.DOLBY_EFFECT)) {
                EffectManager.getInstance().setEnabled(EffectManager.DOLBY_EFFECT, true);
            } else if (EffectManager.getInstance().isSupported(EffectManager.TORRERA_EFFECT)) {
                EffectManager.getInstance().setEnabled(EffectManager.TORRERA_EFFECT, true);
            } else {
                EffectManager.getInstance().setEnabled(EffectManager.NONE_EFFECT, true);
            }
        } else if (EffectManager.TORRERA_EFFECT.equals(savedEffect)) {
            if (EffectManager.getInstance().isSupported(EffectManager.TORRERA_EFFECT)) {
                EffectManager.getInstance().setEnabled(EffectManager.TORRERA_EFFECT, true);
            } else if (EffectManager.getInstance().isSupported(EffectManager.DOLBY_EFFECT)) {
                EffectManager.getInstance().setEnabled(EffectManager.DOLBY_EFFECT, true);
            } else {
                EffectManager.getInstance().setEnabled(EffectManager.NONE_EFFECT, true);
            }
        } else if (EffectManager.NONE_EFFECT.equals(savedEffect)) {
            EffectManager.getInstance().setEnabled(EffectManager.NONE_EFFECT, true);
        }
    }

    private void playCleanSoundByMediaPlayer() {
        Log.d(TAG, "playCleanSound");
        // Releases any earlier player before creating a new one for the 30-second raw clip.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = MediaPlayer.create(this, R.raw.spk_clean_30s);
        AudioAttributes attr = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();
        mediaPlayer.setAudioAttributes(attr);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopProcess();
                Toast.makeText(CleanSpeakerActivity.this,
                        R.string.clean_speaker_complete, Toast.LENGTH_SHORT).show();
            }
        });
        mediaPlayer.start();
        // Set only after playback starts; stopProcess sets it back to off.
        audioManager.setParameters("status_speaker_clean=on");
    }

    private void playWithAudioTrack() {
        Log.d(TAG, "playCleanSoundByAudioTrack");
        if (audioTrack != null) {
            audioTrack.release();
        }
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();
        // Same rate, channel mask and encoding that minBufferSize was computed for.
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_32BIT)
                .setSampleRate(48000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .build();
        // Stream mode with the minimum buffer, fed by PlaybackThread.
        audioTrack = new AudioTrack(audioAttributes, audioFormat,
                minBufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        try {
            audioTrack.play();
        } catch (IllegalStateException e) {
            stopProcess();
            return;
        }
        // A play call that returns without reaching the playing state is treated like a failure
        // and undoes the run.
        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            stopProcess();
            return;
        }

        // The thread starts only once the track is playing, so its first blocking write goes to a
        // running track.
        playbackThread = new PlaybackThread("CleanSpeakerThread");
        playbackThread.start();
        audioManager.setParameters("status_speaker_clean=on");
    }

    // Fills the buffer with 32-bit stereo frames (8 bytes each) of a sine at f0Frequency.
    private void fillSineWaveBuffer() {
        final double TWO_PI = 2.0 * Math.PI;
        final int sampleRate = 48000;
        final double amplitude = 1;
        // Each frame is two 4-byte samples, so the buffer holds minBufferSize / 8 frames.
        int frames = minBufferSize / 8;

        for (int i = 0; i < frames; i++) {
            // At 800 Hz, sampleIndex 15 gives 2π × 800 × 15 / 48000 = π/2, a peak of the wave.
            double angle = TWO_PI * f0Frequency * sampleIndex / sampleRate;
            // Amplitude 1 scales to the full 32-bit range, so a sine of 1 becomes
            // Integer.MAX_VALUE.
            int intValue = (int)(Integer.MAX_VALUE * amplitude * Math.sin(angle));
            // Bytes go out least significant first, so Integer.MAX_VALUE is written as FF FF FF
            // 7F.
            waveBuffer[i * 8] = (byte) (intValue & 0xFF);
            waveBuffer[i * 8 + 1] = (byte) ((intValue >> 8) & 0xFF);
            waveBuffer[i * 8 + 2] = (byte) ((intValue >> 16) & 0xFF);
            waveBuffer[i * 8 + 3] = (byte) ((intValue >> 24) & 0xFF);

            // right channel
            waveBuffer[i * 8 + 4] = (byte) (intValue & 0xFF);
            waveBuffer[i * 8 + 5] = (byte) ((intValue >> 8) & 0xFF);
            waveBuffer[i * 8 + 6] = (byte) ((intValue >> 16) & 0xFF);
            waveBuffer[i * 8 + 7] = (byte) ((intValue >> 24) & 0xFF);

            sampleIndex++;
            // 48000 samples is one second, a whole number of cycles for an integer frequency, so
            // wrapping causes no jump in the wave and keeps angle small.
            if (sampleIndex >= sampleRate) sampleIndex -= sampleRate;
        }
    }
}
