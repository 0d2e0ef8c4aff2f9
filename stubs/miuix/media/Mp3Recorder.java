// Stand-in for the vendor's audio recorder (miuix.media.Mp3Recorder, also named
// miui.media.Mp3Recorder): records the microphone to a file through android.media.MediaRecorder.
// The framework has no MP3 encoder, so the file holds AAC (ADTS stream) whatever its name.
package miuix.media;

import android.media.MediaRecorder;

import java.io.IOException;

public class Mp3Recorder {

    private int samplingRate = 44100;
    private int channels = 1;
    private String outputFile;
    private MediaRecorder recorder;

    public void setAudioSamplingRate(int samplingRate) {
        this.samplingRate = samplingRate;
    }

    public void setAudioChannel(int channels) {
        this.channels = channels;
    }

    public void setOutputFile(String path) {
        this.outputFile = path;
    }

    public void prepare() throws IOException {
        release();
        MediaRecorder mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioSamplingRate(samplingRate);
        mediaRecorder.setAudioChannels(channels);
        mediaRecorder.setOutputFile(outputFile);
        recorder = mediaRecorder;
        mediaRecorder.prepare();
    }

    public void start() {
        requireRecorder().start();
    }

    public void pause() {
        requireRecorder().pause();
    }

    public void stop() {
        requireRecorder().stop();
    }

    /** Peak amplitude since the last call; 0 when not recording. */
    public int getMaxAmplitude() {
        MediaRecorder mediaRecorder = recorder;
        if (mediaRecorder == null) {
            return 0;
        }
        try {
            return mediaRecorder.getMaxAmplitude();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private MediaRecorder requireRecorder() {
        if (recorder == null) {
            throw new IllegalStateException("prepare() has not been called");
        }
        return recorder;
    }
}
