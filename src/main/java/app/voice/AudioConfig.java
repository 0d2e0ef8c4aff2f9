/*
 * Immutable format for a recording: channel mask, sample rate, PCM encoding, and the byte length
 * of the buffer each read fills.
 */
package app.voice;

public class AudioConfig {
    public final int channelMask;
    public final int sampleRate;
    public final int encoding;
    public final int bufferSize;

    public AudioConfig(int channelMask, int sampleRate, int encoding, int bufferSize) {
        this.channelMask = channelMask;
        this.sampleRate = sampleRate;
        this.encoding = encoding;
        this.bufferSize = bufferSize;
    }
}
