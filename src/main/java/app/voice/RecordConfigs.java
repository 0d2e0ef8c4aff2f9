/*
 * Chooses the recording format, first parsing the config string from AudioUtils and otherwise
 * falling back to a per-device default. Every returned config uses a stereo input mask, and its
 * buffer size in bytes equals the sample rate. The defaults are 16000 Hz with 16-bit PCM on the
 * two named devices and 24-bit packed PCM on all others. Bit depth 16 or 32 maps to its PCM
 * encoding, and any other depth falls back to 24-bit packed.
 */
package app.voice;

import android.media.AudioFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.audio.AudioUtils;

public abstract class RecordConfigs {
    public static AudioConfig resolve() {
        AudioConfig config = resolveFromProperty();
        if (config != null)
            return config;
        else
            return defaultConfig();
    }

    // Parses "channels,sampleRate,bitDepth"; the channel count is logged but not used.
    private static AudioConfig resolveFromProperty() {
        String vpnrConfig = AudioUtils.getVpnrRecordConfig();
        // An empty or null string returns null, so resolve uses the device default.
        if (TextUtils.isEmpty(vpnrConfig))
            return null;
        try {
            // Example: "2,48000,16" gives 48000 Hz, 16-bit PCM and a 48000-byte buffer. Fewer than
            // three parts or a non-numeric part throws, and the catch logs it and returns null.
            String[] parts = vpnrConfig.split(",");
            int channels = Integer.parseInt(parts[0]);
            int sampleRate = Integer.parseInt(parts[1]);
            int bitCount = Integer.parseInt(parts[2]);
            int encoding = encodingForBitDepth(bitCount);
            Log.d("Vpnr_DeviceConfigs",
                    "resolveFromProperty: raw=" + vpnrConfig + " channelCount=" + channels
                            + " sampleRate=" + sampleRate + " bitDepth=" + bitCount
                            + " encoding=" + encoding
                            + " bufferSize=" + sampleRate);
            return new AudioConfig(AudioFormat.CHANNEL_IN_STEREO, sampleRate, encoding, sampleRate);
        } catch (Exception e) {
            Log.e("Vpnr_DeviceConfigs", "Failed to parse vpnr config: " + vpnrConfig, e);
        }
        return null;
    }

    private static AudioConfig defaultConfig() {
        String device = Build.DEVICE;
        if ("jinghu".equalsIgnoreCase(device) || "violin".equalsIgnoreCase(device)) {
            return new AudioConfig(AudioFormat.CHANNEL_IN_STEREO, 16000, AudioFormat.ENCODING_PCM_16BIT, 16000);
        } else {
            return new AudioConfig(AudioFormat.CHANNEL_IN_STEREO, 16000, AudioFormat.ENCODING_PCM_24BIT_PACKED, 16000);
        }
    }

    /**
     * Example: 24, 8 or any other unlisted depth yields ENCODING_PCM_24BIT_PACKED.
     */
    private static int encodingForBitDepth(int bitDepth) {
        switch (bitDepth) {
            case 16:
                return AudioFormat.ENCODING_PCM_16BIT;
            case 32:
                return AudioFormat.ENCODING_PCM_32BIT;
            default:
                return AudioFormat.ENCODING_PCM_24BIT_PACKED;
        }
    }
}
