/*
 * Plays a stream of audio buffers through an AudioTrack while a recorder writes to a temporary MP3
 * file and reports its peak amplitude to WirelessTransmissionActivity.AMPLITUDE.
 * startRecordAndPlay sets everything up and starts a worker thread that loops until stop clears
 * the volatile flag. mLock is shared by the loop and stop, so stop releases the track and recorder
 * only between loop iterations. stop also deletes the temporary file, so no recording is kept.
 */
package com.miui.torrera.transaudioient;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.AudioTrack;

import java.io.File;

import miuix.media.Mp3Recorder;

public class WirelessTransmissionImpl {

    private static final String TAG = "WirelessTransmissionImp";
    private static final int AUDIO_POLICY_FORCE_FOR_RECORD = 2;
    private static final int AUDIO_POLICY_FORCE_NONE = AudioSystem.FORCE_NONE;
    /**
     * Value handed to the recorder's setAudioChannel.
     */
    private static final int RECORD_CHANNEL = 2;

    private final int frequency = 48000;
    private final int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    private final int encoding = AudioFormat.ENCODING_PCM_16BIT;

    private AudioTrack mAudioTrack;
    private Mp3Recorder mRecorder;
    /**
     * Volatile so that the worker thread's loop test sees the value stop writes without taking
     * mLock.
     */
    private volatile boolean mIsTransmission = false;
    /**
     * The minimum buffer size for 48 kHz mono 16-bit output is used both as the track's buffer
     * size and as the size of each write.
     */
    private int audioTrackBufferSize = AudioTrack.getMinBufferSize(frequency, channelConfig, encoding);
    private byte[] mBuffer = new byte[audioTrackBufferSize];
    private Object mLock = new Object();
    private long mCurrentTime;
    private Context mContext;
    private String mFilePath;

    public WirelessTransmissionImpl(Context context) {
        mContext = context;
    }

    public void startRecordAndPlay() {
        // A track left from an earlier start is reused; stop clears it to null, so a start after
        // stop builds a new one.
        if (mAudioTrack == null) {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, frequency, channelConfig, encoding, audioTrackBufferSize, AudioTrack.MODE_STREAM);
        }
        mCurrentTime = System.currentTimeMillis();
        // A millisecond timestamp names the file, so each start records to a new file in the
        // external cache directory.
        mFilePath = mContext.getExternalCacheDir().getAbsolutePath() + "/" + mCurrentTime + ".mp3";
        mRecorder = new Mp3Recorder();
        mRecorder.setAudioChannel(RECORD_CHANNEL);
        mRecorder.setOutputFile(mFilePath);
        AudioSystem.setForceUse(AUDIO_POLICY_FORCE_FOR_RECORD, AUDIO_POLICY_FORCE_NONE);
        mIsTransmission = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A setup exception is logged and the write loop is skipped.
                try {
                    mAudioTrack.play();
                    mRecorder.prepare();
                    mRecorder.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Each pass holds mLock only around one write and one amplitude read, so stop can
                // take the lock between passes. In stream mode the write blocks until the data is
                // queued, and this paces the loop.
                while (mIsTransmission) {
                    synchronized (mLock) {
                        if (mRecorder != null && mAudioTrack != null) {
                            mAudioTrack.write(mBuffer, 0, mBuffer.length);
                            // The peak is scaled by 1.1, so 20000 becomes 22000. A zero reading is
                            // skipped, and the last non-zero value stays published.
                            int amplitude = (int) (mRecorder.getMaxAmplitude() * 1.1);
                            if (amplitude != 0) {
                                WirelessTransmissionActivity.AMPLITUDE = amplitude;
                            }
                        }
                    }
                }
            }
        }).start();
    }

    public void stop() {
        // The flag is cleared first so the loop ends after its current pass; the lock then waits
        // for that pass to finish.
        mIsTransmission = false;
        synchronized (mLock) {
            if (mRecorder != null && mAudioTrack != null) {
                try {
                    mRecorder.pause();
                    mAudioTrack.pause();
                    mAudioTrack.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mRecorder.release();
                    mRecorder = null;
                    mAudioTrack.release();
                    mAudioTrack = null;
                    File file = new File(mFilePath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
    }
}
