/*
 * Turns raw PCM bytes into 16-bit little-endian samples and averages their absolute values as a
 * loudness measure; getAverageAmplitude relies on toShortArray for the conversion.
 */
package app.audio;

import android.util.Log;

public abstract class VoiceRecognizeUtils {
    public static String TAG = "MiSpeechSDK:VoiceRecognizeUtils";

    public static float getAverageAmplitude(byte[] bytes, int length) {
        short[] shortArray = toShortArray(bytes, length);
        // An odd length and a zero length both leave no samples, and either case returns -1 rather
        // than dividing by zero.
        if (shortArray.length == 0) {
            return -1.0f;
        }
        long sum = 0;
        for (short sample : shortArray) {
            // Summing into a long avoids overflow, and the cast to int before abs lets -32768
            // count as 32768.
            sum += Math.abs((int) sample);
        }
        return ((float) sum) / shortArray.length;
    }

    public static short[] toShortArray(byte[] bytes, int length) {
        if (length % 2 != 0) {
            Log.e(TAG, "toShortArray error ,len % 2 != 0 !!!");
            return new short[0];
        }
        short[] samples = new short[length / 2];
        for (int index = 0; index < samples.length; index++) {
            // Only the first length bytes are read, so length must not exceed bytes.length. The
            // high byte stays signed and carries the sign: bytes ff ff yield -1.
            int offset = index * 2;
            // little-endian 16-bit samples; the low byte is unsigned
            samples[index] = (short) ((bytes[offset] & 0xff) + (bytes[offset + 1] << 8));
        }
        return samples;
    }
}
