/*
 * Runs a worker thread that streams a fixed byte buffer to an AudioTrack on the voice-call stream
 * while an Mp3Recorder records to a temporary file, whose peak amplitude is scaled and passed to
 * the listener. startRecordAndPlay sets the running flag and starts the thread. stop interrupts
 * the thread, which ends the loop, releases both audio objects and deletes the file. The listener
 * must be set before starting, because the loop calls it directly whenever the scaled amplitude is
 * non-zero.
 */
package com.miui.torrera.mihearingassist;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.AudioTrack;
import android.util.Log;

import java.io.File;

import miuix.media.Mp3Recorder;

public class HearingAssistImpl {

    private final Context context;
    private final int sampleRate = 48000;
    private final int channelConfig = AudioFormat.CHANNEL_OUT_MONO;

    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * The minimum AudioTrack buffer for 48 kHz mono 16-bit audio also sizes buffer, so each write
     * hands the track exactly one minimum-sized chunk.
     */
    private final int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
    private final byte[] buffer = new byte[bufferSize];

    private Thread recordThread;
    private volatile boolean running = false;
    private AmplitudeListener amplitudeListener;

    public HearingAssistImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    private void recordAndPlay() {
        final AudioTrack audioTrack = new AudioTrack(
                AudioManager.STREAM_VOICE_CALL,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize,
                AudioTrack.MODE_STREAM
        );
        final long currentTimeMillis = System.currentTimeMillis();
        // The file name is the current time in milliseconds under the external cache directory,
        // and the finally block deletes it once the loop ends.
        final String path = context.getExternalCacheDir().getAbsolutePath() + "/" + currentTimeMillis + ".mp3";
        final Mp3Recorder mp3Recorder = new Mp3Recorder();
        mp3Recorder.setAudioSamplingRate(sampleRate);
        mp3Recorder.setAudioChannel(2);
        mp3Recorder.setOutputFile(path);
        try {
            audioTrack.play();
            mp3Recorder.prepare();
            mp3Recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            running = false;
            // Interrupting itself makes the while condition false at once, so a failed startup
            // goes straight to cleanup.
            Thread.currentThread().interrupt();
        }

        // The loop ends only on interrupt, which stop() or a failed startup sends. The running flag is not read here.
        while (!Thread.currentThread().isInterrupted()) {
            audioTrack.write(buffer, 0, buffer.length);
            // The peak is scaled by 1.8 and truncated, so 10000 becomes 18000. Zero readings are
            // not forwarded.
            int amplitude = (int) (mp3Recorder.getMaxAmplitude() * 1.8);
            if (amplitude != 0)
                amplitudeListener.onAmplitude(amplitude);
        }

        // Any exception from pausing or stopping is only printed, so the finally block still
        // releases both objects and removes the file.
        try {
            audioTrack.pause();
            audioTrack.flush();
            mp3Recorder.pause();
            mp3Recorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mp3Recorder.release();
            audioTrack.release();
            final File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setAmplitudeListener(AmplitudeListener amplitudeListener) {
        this.amplitudeListener = amplitudeListener;
    }

    public void startRecordAndPlay() {
        Log.d("HearingAssistImpl", "startRecordAndPlay: ");
        // The flag is set before the thread starts, so isRunning reports true immediately.
        running = true;
        // Forced routing for recording is reset to none before the recorder starts.
        AudioSystem.setForceUse(AudioSystem.FOR_RECORD, AudioSystem.FORCE_NONE);
        recordThread = new Thread(this::recordAndPlay);
        recordThread.start();
    }

    public void stop() {
        // Only a live thread is interrupted. If no thread was started or it has already ended,
        // running keeps its current value.
        if (recordThread != null && recordThread.isAlive()) {
            recordThread.interrupt();
            running = false;
        }
    }

    public interface AmplitudeListener {
        void onAmplitude(int amplitude);
    }
}
