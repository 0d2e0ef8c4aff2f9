/*
 * Captures audio on a dedicated thread and turns each buffer read into a level for a
 * LevelListener. Meanwhile a main-thread Handler polls the "vpnr" audio parameter once per second
 * to count recorded seconds and report noise. Callers construct it, call startRecording once to
 * start the thread, and then toggle capture and polling with setPaused. release stops polling and
 * tears down the AudioRecord and the thread.
 */
package app.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.audio.VoiceRecognizeUtils;

public class SoundRecorder {
    private final Context context;
    private RecordThread recordThread;
    /**
     * Bound to the main looper, so pollRunnable and the noise callback it fires run on the main
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){};
    private int noisy = 0;
    private int noiseCount = 0;
    private int recordTime = 0;
    private NoiseListener callback;
    // Polls the "vpnr" audio parameter once per second and reports sustained noise.
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String vpnr = audioManager.getParameters("vpnr");
                Log.d("VPR_SoundOpt", "run: vpnr" + vpnr);
                // The third token after splitting on '=' and ',' is read as the noisy flag. A
                // shorter reply or a non-number throws, and because the repost below is skipped,
                // polling stops until the next unpause.
                String[] split = vpnr.split("[=,]");
                noisy = Integer.parseInt(split[2]);
                noiseCount++;
                recordTime++;
                Log.d("VPR_SoundOpt", "getEnrollState: recordTime: " + recordTime + " isNoisy: " + noisy);
                // noiseCount rises on every poll and resets only when noise is reported, so a
                // report needs more than three polls since the last one. Example: polls 1 to 3
                // never report, and a noisy poll 4 reports and resets the count.
                if (noiseCount > 3 && noisy == 1) {
                    noiseCount = 0;
                    callback.onNoisyDetected();
                }
                // Each successful poll reschedules itself a second later, so recordTime
                // approximates seconds spent unpaused.
                handler.postDelayed(this, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private final AudioManager audioManager;

    /**
     * The AudioRecord is built here through RecordThread, so recording resources are held from
     * construction until release.
     */
    public SoundRecorder(Context context, AudioConfig config, int audioSource, NoiseListener callback) {
        recordThread = new RecordThread(config, audioSource);
        this.context = context;
        this.callback = callback;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public interface NoiseListener {
        void onNoisyDetected();
    }

    public void release() {
        // Polling is removed first so no noise callback runs against a torn-down recorder.
        handler.removeCallbacks(pollRunnable);
        if (recordThread != null) {
            Log.d("VPR_SoundOpt", "finish: finish recorder thread");
            recordThread.release();
        }
    }

    /**
     * Counts successful polls, not decoded audio; only resetRecordTime clears it.
     */
    public int getRecordedSeconds() {
        return recordTime;
    }

    public void resetRecordTime() {
        recordTime = 0;
    }

    public interface LevelListener{
        void onLevel(float level);
    }

    public void setOutputPath(String path) {
        recordThread.setOutputFilePath(path);
    }

    public void setPaused(boolean pause) {
        Log.d("VPR_SoundOpt", "setPause: set pause " + pause);
        if (!pause) {
            // The AudioRecord is started before setPaused wakes the thread below, so the read loop
            // resumes on an active recorder; the first poll follows 100 ms later.
            recordThread.startRecording();
            handler.postDelayed(pollRunnable, 100);
        } else {
            // Pausing clears the noisy flag but keeps noiseCount and recordTime.
            handler.removeCallbacks(pollRunnable);
            noisy = 0;
        }
        recordThread.setPaused(pause);
    }

    public void setLevelListener(LevelListener listener) {
        Log.d("VPR_SoundOpt", "setRecorderListener: setrecorder listener");
        recordThread.setLevelListener(listener);
    }

    public void startRecording() {
        Log.d("VPR_SoundOpt", "startRecord: startRecord");
        // A Thread can be started only once, so a second call throws IllegalThreadStateException.
        recordThread.start();
    }


    class RecordThread extends Thread {
        private AudioRecord audioRecord;
        private boolean stopped;
        private int minBufferSize = 0;
        private int audioSource = 0;

        private int pendingCount = 0;
        private byte[] buffer;
        private LevelListener levelListener;
        private boolean paused;
        String outputFilePath;

        RecordThread(AudioConfig config, int audioSource) {
            buffer = new byte[config.bufferSize];
            // The AudioRecord's internal buffer uses the platform minimum, while each read fills
            // config.bufferSize bytes.
            minBufferSize = AudioRecord.getMinBufferSize(config.sampleRate, config.channelMask, config.encoding);
            if (audioRecord == null) {
                audioRecord = new AudioRecord.Builder()
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(config.sampleRate)
                                .setChannelMask(config.channelMask)
                                .setEncoding(config.encoding)
                                .build())
                        .setAudioSource(audioSource)
                        .setBufferSizeInBytes(minBufferSize)
                        .build();
            }
        }

        void release() {
            if (audioRecord != null) {
                if (!stopped) {
                    // Setting stopped lets the run loop exit; stop is called only on an
                    // initialized recorder.
                    stopped = true;
                    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        audioRecord.stop();
                    }
                }
                audioRecord.release();
                audioRecord = null;
            }
            // A paused thread waits in wait() and must be woken too, or it never ends.
            if (isAlive()) {
                interrupt();
            }
        }

        void setOutputFilePath(String path) {
            Log.d("VPR_SoundOpt", "setOutputFilePath: filepath " + path);
            this.outputFilePath = path;
        }

        public void setPaused(boolean pause) {
            Log.d("VPR_SoundOpt", "setPauseState: enter pauseState {this:"+paused+" pauseState:"+pause+"}");
            // Only a real change acts, and unpausing calls notifyAll under this thread's monitor
            // to wake the wait in run.
            if (paused != pause) {
                paused = pause;
                if (!paused) {
                    synchronized (this) {
                        Log.d("VPR_SoundOpt", "notifyAll");
                        notifyAll();
                    }
                }
            }
        }

        public void setLevelListener(LevelListener listener) {
            levelListener = listener;
        }

        public void startRecording(){
            audioRecord.startRecording();
        }

        @Override
        public void run() {
            try {
                while (!stopped) {
                    if (paused) {
                        Log.d("VPR_SoundOpt", "run: audio record stop");
                        // The paused thread stops the recorder itself, then waits. After a wake it
                        // loops to recheck stopped and paused.
                        audioRecord.stop();
                        synchronized (this) {
                            Log.d("VPR_SoundOpt", "run: wait....");
                            wait();
                        }
                    } else {
                        // The byte count read is not checked, so the whole buffer is measured even
                        // after a short read.
                        audioRecord.read(buffer, 0, buffer.length);
                        float amplitudeAverage = VoiceRecognizeUtils.getAverageAmplitude(buffer, buffer.length);
                        // Amplitude is clamped at 500 and scaled to a 0..90 level.
                        float avg = amplitudeAverage > 500 ? 1 : amplitudeAverage / 500;
                        // Example: an average amplitude of 250 gives 0.5 * 50 * 1.8 = 45, and
                        // anything above 500 gives 90.
                        float level = avg * 50 * (float) 1.8;
                        if (levelListener != null) {
                            levelListener.onLevel(level);
                        }
                    }
                }
                Log.d("VPR_SoundOpt", "Recording end!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
