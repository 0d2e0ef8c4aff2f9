/*
 * Plays an audio file from the app's assets through a streaming AudioTrack, optionally passing the
 * decoded PCM through native sound ID processing. createAudioTrack runs from the constructors and
 * prepares four things in order: the extractor and decoder (which fix the sample rate), the native
 * engine, the track with its fade shaper, and an audio focus listener. start and restart request
 * focus, apply the fade-in and submit playByMediaCodec to a one-thread executor. That loop repeats
 * the file for as long as status is START or the static playing flag is set. The stop methods end
 * it by changing status and clearing playing once the 150 ms fade-out has run. Progress ticks and
 * all deferred steps run on Handlers bound to the Looper of the thread that builds the controller.
 */
package com.miui.torrera.soundid.controller;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.VolumeShaper;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.sound2.HeadsetState;
import app.sound2.SoundIdUtil;
import com.miui.torrera.soundid.controller.AudioTrackControlListener;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class AudioTrackController {

    /**
     * These are defaults only. initMediaCodec replaces sampleRate with the rate of the asset's
     * audio track before the track buffer and the native engine are sized.
     */
    int sampleRate = 48000;
    int channelMask = AudioFormat.CHANNEL_OUT_STEREO;
    int encoding = AudioFormat.ENCODING_PCM_16BIT;

    private int bufferSize;

    private AudioTrack audioTrack;
    private VolumeShaper volumeShaper;

    private String assetName;
    private final int defaultValue = 0;
    private final int readyValue = 1;
    /**
     * The field is volatile because the worker loop polls it while other threads write it from
     * stop, focus changes and scheduled callbacks.
     */
    volatile HeadsetState status = HeadsetState.STATUS_NO_READY;
    AudioTrackControlListener listener;
    Context context;
    MediaExtractor extractor;
    MediaCodec decoder;
    AudioManager audioManager;
    AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * The defaults are three zeros. The three-argument constructor replaces them with the caller's
     * array, which is kept by reference and read when a "use_effect" playback begins.
     */
    float[] gains = new float[]{0, 0, 0};
    // 创建一个单线程线程池
    ThreadPoolExecutor executor = new ThreadPoolExecutor(
            1,
            1,
            1,
            TimeUnit.MICROSECONDS,
            new ArrayBlockingQueue<Runnable>(1),
            new ThreadPoolExecutor.DiscardPolicy()
    );
    {
        // The pool holds one worker and a queue of one task. DiscardPolicy silently drops any task
        // submitted while the worker is busy and the queue is full, so at most one loop can run
        // while one more waits. The core thread is also allowed to end after sitting idle for one
        // microsecond.
        executor.allowCoreThreadTimeOut(true);
    }



    /**
     * The handler is created lazily in createAudioTrack on the calling thread's Looper and reused
     * afterwards. Removing its callbacks is how the per-second ticking is halted.
     */
    Handler progressHandler;
    /**
     * The flag is static, so it is shared by every controller. It keeps the decode loop writing
     * during a fade-out after status has already left START.
     */
    static volatile boolean playing =false;
    String effectType = "not_use_effect";
    private int durationSeconds;
    private int soundIdState;

    /**
     * The no-argument constructor binds this handler to the constructing thread's Looper. Calling
     * removeCallbacksAndMessages(null) on it cancels every deferred init, start, release and stop
     * step at once.
     */
    Handler delayHandler = new Handler();


    public void setEffectType(String effectType) {
        this.effectType = effectType;
    }

    /**
     * The shaper ramps volume linearly from 0 to 1 over 150 ms. PLAY fades in and REVERSE runs the
     * same curve back to fade out, which is why the stop paths wait 150 ms.
     */
    private final VolumeShaper.Configuration shaperConfig = new VolumeShaper.Configuration.Builder()
            .setDuration(150)
            .setCurve(new float[]{0.f, 1.f}, new float[]{0.f, 1.f})
            .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
            .build();
    int elapsedSeconds;

    /**
     * The seek lands on the next sync frame, so elapsed time is rounded up from where the
     * extractor actually sits. For example, a seek to 10 that lands at 10,400,000 µs gives 11, and
     * the next tick is scheduled 11000 − 10400 = 600 ms later. A result of 0 leaves the tick
     * schedule unchanged.
     */
    public void seekToSecond(int seconds) {
        try {
            extractor.seekTo(seconds * 1000000L, MediaExtractor.SEEK_TO_NEXT_SYNC);
            elapsedSeconds = (int) Math.ceil((double) extractor.getSampleTime() / 1000000);
            if (elapsedSeconds != 0) {
                progressHandler.removeCallbacksAndMessages(null);
                progressHandler.sendMessageDelayed(Message.obtain(progressHandler, 1), elapsedSeconds * 1000L - extractor.getSampleTime() / 1000);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Message 0 halts ticking and zeroes the counter. Message 1 reports the current second and
     * then re-posts itself every 1000 ms, so ticks continue until the callbacks are removed.
     */
    protected class ProgressHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    progressHandler.removeCallbacksAndMessages(null);
                    elapsedSeconds = 0;
                    break;
                case 1:
                    if (listener != null) {
                        listener.onProgress(elapsedSeconds, SoundIdUtil.formatDuration(elapsedSeconds));
                    }
                    // The value is reported before it is incremented, so the first tick after a
                    // reset reports 0.
                    elapsedSeconds += 1;
                    progressHandler.sendMessageDelayed(Message.obtain(progressHandler, 1), 1000L);
                    break;
            }
        }

    }

    /**
     * The decoder is rebuilt at 150 ms and playback starts at 400 ms. A stop(false) or reverseFade
     * before those times cancels both steps.
     */
    public void prepareAndStart(String playTag) {
        delayHandler.postDelayed(this::initMediaCodec, 150); // 延迟150毫秒
        delayHandler.postDelayed(() -> startFromTag(playTag), 400); // 延迟400毫秒
    }

    private void startFromTag(String playTag) {
        start(playTag);
    }
    /**
     * The native engine is reset and given the new state before the decoder is rebuilt. The later
     * start then begins from the top of the asset.
     */
    public void resetAndStart(String playTag, int state) {
        delayHandler.postDelayed(() -> resetAndInit(state), 150); // 延迟150毫秒
        delayHandler.postDelayed(() -> startFromTagDelayed(playTag), 400); // 延迟400毫秒
    }

    private void resetAndInit(int state) {
        soundID_reset();
        setSoundIdState(state);
        initMediaCodec();
    }
    private void startFromTagDelayed(String playTag) {
        start(playTag);
    }
    /**
     * initMediaCodec must run first, because it sets the sample rate that both the minimum buffer
     * size and soundID_init depend on. The channel count of 2 matches the stereo mask. A
     * non-positive buffer size signals an unsupported format or an error, and it aborts with an
     * exception.
     */
    public void createAudioTrack() {
        initMediaCodec();

        bufferSize = AudioTrack.getMinBufferSize(sampleRate,
                channelMask, encoding);
        if (bufferSize <= 0) {
            throw new IllegalStateException("AudioTrack is not available " + bufferSize);
        }
        soundID_init(2, sampleRate);
        audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(encoding)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelMask)
                        .build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(bufferSize)
                .build();
        status = HeadsetState.STATUS_READY;
        volumeShaper = audioTrack.createVolumeShaper(shaperConfig);// 用于设置音频的音量变化曲线或渐变效果。
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Full loss stops playback at once. Transient loss stops it only while playing, and both
        // cases notify the listener. Regaining focus or ducking does nothing, so playback is not
        // resumed automatically.
        focusListener = focusChange -> {
            Log.d("AudioTrackController", "onAudioFocusChange: focusChange " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // 获得音频焦点
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // 永久失去音频焦点
                    stop(false);
                    if (listener != null) {
                        listener.onFocusLoss();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // 暂时失去音频焦点
                    if (status == HeadsetState.STATUS_START){
                        stop(false);
                    }
                    if (listener != null) {
                        listener.onFocusLoss();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // 暂时失去音频焦点，但可以降低音量继续播放
                    break;
            }
        };
        // Any ticks left over from earlier playback are cleared, whether the handler is new or
        // reused.
        if (progressHandler == null) {
            progressHandler = new ProgressHandler();
        }
        Log.d("AudioTrackController", "createAudioTrack: ");
        progressHandler.removeCallbacksAndMessages(null);
    }
    /**
     * This is the tail of a faded stop, run after the 150 ms fade-out.
     */
    private void stopAndAbandonFocus() {
        status = HeadsetState.STATUS_STOP;
        audioManager.abandonAudioFocus(focusListener);
    }
    /**
     * With fade, status stays as it is until stopAndAbandonFocus runs 150 ms later, so the loop
     * keeps writing while the volume ramps down. Without fade, every deferred step is cancelled
     * and the loop exits at its next check. In both cases onStop fires immediately.
     */
    public void stop(boolean fade) {
        Log.d("AudioTrackController", "stop: ");
        if (fade) {
            reverseFade();
            delayHandler.postDelayed(this::stopAndAbandonFocus, 150);// 使用 Handler
        } else {
            delayHandler.removeCallbacksAndMessages(null);
            playing = false;
            status = HeadsetState.STATUS_STOP;
            audioManager.abandonAudioFocus(focusListener);
        }
        if (listener != null) {
            listener.onStop();
        }
    }

    /**
     * SWITCH leaves the loop running only on the playing flag, which reverseFade clears after 150
     * ms. Audio focus is kept.
     */
    public void stopForSwitch() {
        reverseFade();
        status = HeadsetState.STATUS_SWITCH;
        if (listener != null) {
            listener.onStop();
        }
    }

    /**
     * playing is cleared after 150 ms whatever the status is. Only while status is START is
     * playing set now, which keeps the loop alive for the fade-out, and the progress counter is
     * zeroed.
     */
    public void reverseFade() {
        delayHandler.removeCallbacksAndMessages(null);
        delayHandler.postDelayed(() -> playing = false, 150);
        if (status!=HeadsetState.STATUS_START){
            return;
        }
        playing = true;
        elapsedSeconds = 0;
        progressHandler.removeCallbacksAndMessages(null);
        volumeShaper.apply(VolumeShaper.Operation.REVERSE);// 反向执行音量曲线，淡出
    }

    public boolean isPlaying(){
        return playing;
    }

    public HeadsetState getStatus() {
        return status;
    }

    public int getDuration() {
        return durationSeconds;
    }

    /**
     * Any previous extractor and decoder are released before the asset named by assetName is
     * reopened. Only the first track whose MIME type contains "audio" is used. If there is no such
     * track, the method returns before a decoder is created.
     */
    public void initMediaCodec() {
        if (extractor != null) {
            extractor.release();
        }
        if (decoder != null) {
            decoder.release();
        }
        extractor = new MediaExtractor();
        AssetManager assetManager = context.getAssets();
        try {
            AssetFileDescriptor fileDescriptor = assetManager.openFd(assetName);
            extractor.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            fileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("AudioTrackController", "initMediaCodec: mMediaExtractor init error");
        }

        MediaFormat format;
        int audio_track_num = -1;
        String mime;

        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            format = extractor.getTrackFormat(i);
            mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.contains("audio")) {
                audio_track_num = i;
                extractor.selectTrack(audio_track_num);
                break;
            }
        }
        if (audio_track_num == -1) {
            Log.d("AudioTrackController", "initMediaCodec: mMediaExtractor.release() ");
            extractor.release();
            return;
        }
        format = extractor.getTrackFormat(audio_track_num);
        mime = format.getString(MediaFormat.KEY_MIME);

        // The duration is converted from microseconds to whole seconds, rounded up, so 3,200,000
        // µs becomes 4.
        durationSeconds = (int) Math.ceil((double) format.getLong(MediaFormat.KEY_DURATION) / 1000000);

        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        try {
            decoder = MediaCodec.createDecoderByType(mime);
            decoder.configure(format, null, null, 0);
            decoder.start();
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("AudioTrackController", "initMediaCodec: failed");
            return;
        }
        Log.d("AudioTrackController", "initMediaCodec: timeOfAll " + durationSeconds);
    }

    /**
     * This runs on the executor thread and blocks until the loop ends. An immediate first tick is
     * sent only when elapsed is 0. A nonzero value, such as one set by seekToSecond, skips it.
     */
    protected void playByMediaCodec(String playTag) {
        Log.d("AudioTrackController", "playByMediaCodec: begin TAG " + playTag);

        try {
            audioTrack.play();
        } catch (Exception e) {
            Log.e("AudioTrackController", "playByMediaCodec:  mAudioTrack.play error");
            return;
        }
        if (elapsedSeconds == 0) {
            progressHandler.sendMessage(Message.obtain(progressHandler, 1));
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // One buffer, sized to the track's minimum buffer, is reused to hold each compressed
        // sample.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
        byte[] outData;
        ByteBuffer inputBuffer;
        ByteBuffer outputBuffer;

        int readSampleLength;
        if (playTag.equals("use_effect")) {
            soundID_set_listen_Gain(Arrays.copyOfRange(gains, 0, 3), Arrays.copyOfRange(gains, 3, 6));
        }
        // The loop continues while status is START or while playing is set, so a fade-out keeps
        // writing after status has changed.
        while (status == HeadsetState.STATUS_START || playing) {
            try {
                readSampleLength = extractor.readSampleData(byteBuffer, 0);
            } catch (Exception e) {
                Log.e("AudioTrackController", "playByMediaCodec mMediaExtractor readSampleData failed");
                e.printStackTrace();
                extractor.release();
                decoder.release();
                break;
            }
            // At end of stream, progress restarts from 0 and the extractor rewinds, so the asset
            // plays in a loop indefinitely.
            if (readSampleLength == -1) {
                Log.d("AudioTrackController", "playByMediaCodec: reset");
                progressHandler.removeCallbacksAndMessages(null);
                elapsedSeconds = 0;
                progressHandler.sendMessage(Message.obtain(progressHandler, 1));
                extractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                readSampleLength = extractor.readSampleData(byteBuffer, 0);
            }
            try {
                // A zero timeout makes both dequeues non-blocking. Each pass feeds at most one
                // input and drains at most one output, and a negative index is skipped.
                int Index = decoder.dequeueInputBuffer(0);
                if (Index >= 0) {
                    inputBuffer = decoder.getInputBuffer(Index);
                    if (inputBuffer != null) {
                        inputBuffer.put(byteBuffer);
                        decoder.queueInputBuffer(Index, 0, readSampleLength, extractor.getSampleTime(), 0);
                        // The extractor advances only after the sample has been queued. When no
                        // input buffer is free, the same sample is read again on the next pass.
                        extractor.advance();
                    }
                }
                Index = decoder.dequeueOutputBuffer(info, 0);
                if (Index >= 0) {
                    outputBuffer = decoder.getOutputBuffer(Index);
                    if (outputBuffer != null) {
                        outData = new byte[info.size];
                        outputBuffer.position(0);
                        outputBuffer.get(outData);
                        outputBuffer.clear();
                        // Status is checked again because it may have changed while decoding. Data
                        // decoded after a stop is dropped, but its buffer is still released. Any
                        // tag other than the three listed writes nothing.
                        if (status == HeadsetState.STATUS_START || playing) {
                            switch (playTag) {
                                case "use_effect":
                                    writeEffectFrame(info.size, 2, outData);
                                    break;
                                case "not_use_effect":
                                    audioTrack.write(outData, 0, info.size);
                                    break;
                                case "use_ab_effect":
                                    writeAbEffectFrame(info.size, 2, outData);
                                    break;
                            }
                        }
                        decoder.releaseOutputBuffer(Index, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // After the loop, status is STOP and progress is cleared, whatever ended it.
        status = HeadsetState.STATUS_STOP;
        progressHandler.removeCallbacksAndMessages(null);
        Log.i("AudioTrackController", "playByMediaCodec: end");
        elapsedSeconds = 0;
        try {
            if (audioTrack != null) {
                audioTrack.stop();
            }

        } catch (Exception e) {
            Log.d("AudioTrackController", "playAudioDataNoEffect: mAudioTrack stop failed");
        }
    }

    protected void writeAbEffectFrame(int InBytes, int ch, byte[] pAudioData) {

        // For example, 4096 bytes of stereo audio give 1024 frames, or 2048 samples. The native
        // call also receives soundIdState. An odd trailing byte is ignored.
        int numFrames = InBytes / (ch * 2); // frames = bytes / (channels * 2 bytes per 16-bit sample)
        short[] audioData = new short[InBytes / 2]; // Store the decoded PCM data as 16-bit samples
        short[] audioOut = new short[InBytes / 2]; // Store the audio data in short to write to the AudioTrack later

        for (int i = 0; i < InBytes / 2; i++) {
            byte[] temp = {pAudioData[2 * i], pAudioData[2 * i + 1]};
            audioData[i] = bytesToShort(temp);
        }
        //调用jni函数
        soundID_earphone_one_frame_process_ab(audioData, audioOut, ch, numFrames, soundIdState);
        audioTrack.write(audioOut, 0, numFrames * ch);
    }

    protected void writeEffectFrame(int InBytes, int ch, byte[] pAudioData) {

        // This is the same conversion as writeAbEffectFrame, but the native call does not receive
        // the sound ID state.
        int numFrames = InBytes / (ch * 2); // frames = bytes / (channels * 2 bytes per 16-bit sample)
        short[] audioData = new short[InBytes / 2]; // Store the decoded PCM data as 16-bit samples
        short[] audioOut = new short[InBytes / 2]; // Store the audio data in short to write to the AudioTrack later

        for (int i = 0; i < InBytes / 2; i++) {
            byte[] temp = {pAudioData[2 * i], pAudioData[2 * i + 1]};
            audioData[i] = bytesToShort(temp);
        }
        //调用jni函数
        soundID_earphone_one_frame_process(audioData, audioOut, ch, numFrames);
        audioTrack.write(audioOut, 0, numFrames * ch);
    }

    /**
     * The track is created lazily if it was never built or has been released. If focus is refused,
     * status returns to STOP. If a previous loop is still running, this task waits in the
     * executor's single-slot queue, and any further submission is dropped.
     */
    public void start(String playTag) {
        if (status == HeadsetState.STATUS_NO_READY || audioTrack == null) {
            Log.d("AudioTrackController", "start: mAudioTrack尚未初始化");
            createAudioTrack();
        }
        status = HeadsetState.STATUS_START;
        if (!requestAudioFocus()) {
            Toast.makeText(context, "audio focus error!", Toast.LENGTH_SHORT).show();
            status = HeadsetState.STATUS_STOP;
            return;
        }
        elapsedSeconds = 0;
        progressHandler.removeCallbacksAndMessages(null);
        if (listener != null) {
            listener.onStart(playTag);
        }
        volumeShaper.apply(VolumeShaper.Operation.PLAY);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                playByMediaCodec(playTag);
            }
        });
    }

    private boolean requestAudioFocus() {
        // The transient focus request uses the stream-based form of the API, and only a granted
        // result counts as success.
        int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * NO_READY ends the loop unless the playing flag is set. The track reference is cleared, so
     * the next start rebuilds everything through createAudioTrack.
     */
    public void release() {
        Log.d("AudioTrackController", "release: ");
        status = HeadsetState.STATUS_NO_READY;
        progressHandler.removeCallbacksAndMessages(null);
        audioManager.abandonAudioFocus(focusListener);
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
        if (extractor != null) {
            extractor.release();
        }
        if (decoder != null) {
            decoder.release();
        }
    }

    public void releaseDelayed(int delay) {
        // The release is posted on delayHandler, so a later stop(false) or reverseFade cancels it.
        delayHandler.postDelayed(() -> release(), delay);
    }

    /**
     * Message 0 zeroes the counter and halts ticking without restarting it.
     */
    public void rewindToStart() {
        try {
            if (extractor != null) {
                extractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }
            progressHandler.sendMessage(progressHandler.obtainMessage(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller's thread is blocked while it spins until the worker is idle, and again for the
     * 150 ms sleep. createAudioTrack always runs here because the track has just been released,
     * and that also reopens the asset from its beginning. A refused focus request leaves status at
     * STOP.
     */
    public void restart(String playTag) {
        Log.d("AudioTrackController", "restart: begin");
        // Ends the previous loop before its track, extractor and decoder are replaced.
        playing = false;
        status = HeadsetState.STATUS_STOP;
        while (executor.getActiveCount() > 0) {
            Thread.yield();
        }
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
        if (status == HeadsetState.STATUS_NO_READY || audioTrack == null || extractor == null) {
            Log.d("AudioTrackController", "start: mAudioTrack尚未初始化");
            createAudioTrack();
        }
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!requestAudioFocus()) {
            Toast.makeText(context, "audio focus error!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (listener != null) {
            listener.onRestart(playTag);
        }
        try {
            elapsedSeconds = (int) Math.ceil((double) extractor.getSampleTime() / 1000000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        status = HeadsetState.STATUS_START;
        volumeShaper.apply(VolumeShaper.Operation.PLAY);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                playByMediaCodec(playTag);
            }
        });
    }

    public void setCallback(AudioTrackControlListener listener) {
        this.listener = listener;
    }


    /**
     * Two bytes are read as one little-endian 16-bit sample, so {0x34, 0x12} gives 0x1234, which
     * is 4660.
     */
    static short bytesToShort(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getShort();
    }

    /**
     * The stored state is later passed to the A/B native processing. The progress counter is reset
     * here as well.
     */
    public void setSoundIdState(int state) {
        soundIdState = state;
        soundID_set_state_op(state);
        elapsedSeconds = 0;
        progressHandler.removeCallbacksAndMessages(null);
        if (status == HeadsetState.STATUS_NO_READY || audioTrack == null) {
            Log.d("AudioTrackController", "mAudioTrack not init");
            createAudioTrack();
        }
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    /**
     * context must be assigned before createAudioTrack, because initMediaCodec opens the asset
     * through it. The constructor must run on a thread that has a Looper.
     */
    public AudioTrackController(Context context, String original) {
        this.assetName = original;
        this.context = context;
        createAudioTrack();
    }

    public AudioTrackController(Context context, String assetName, float[] gains) {
        this.assetName = assetName;
        this.gains = gains;
        this.context = context;
        createAudioTrack();
    }

    /**
     * These methods are bound to the library loaded in the static block. That block runs when the
     * class is initialised, so a missing library fails before any controller is built.
     */
    public native int soundID_init(int ch, float samplerate);

    public native int soundID_reset();

    public native int soundID_set_Gain(int gainband, int left_Right);

    public native int soundID_set_Gain_back(int left_Right);

    public native int soundID_set_listen_Gain(float[] gains_left, float[] gains_right);

    public native int soundID_set_state(int state_type);

    public native int soundID_set_state_op(int state_type);

    public native float soundID_get_Gain(float[] current_gains_left, float[] current_gains_right, float[] target_gains_left, float[] target_gains_right);

    public native float soundID_get_Coeff(float[] data, float[] h_coeff);

    public native int setGain_ab_Init();

    public native int soundID_earphone_one_frame_process(short[] audioin, short[] audioout, int ch, int frame);

    public native int soundID_earphone_one_frame_process_ab(short[] audioin, short[] audioout, int ch, int frame, int state);

    static {
        System.loadLibrary("native-lib");
    }
}
