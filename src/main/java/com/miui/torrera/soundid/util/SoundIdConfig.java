package com.miui.torrera.soundid.util;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.ArrayMap;

import com.miui.torrera.R;

import java.util.Map;

public class SoundIdConfig {
    /**
     * string for not audio connect with local device
     */
    public static final String HEADSET_NOT_CONNECT = "NO HEADSET";
    /**
     * default picture file type
     */
    public static final String DEFAULT_PICTURE_TYPE = ".png";
    /**
     * sound id result params
     */
    public static final String SOUND_ID_PARAMS = "SoundIdGainParams";
    public static final String SOUND_ID_EFFECT_ID = "SoundIdInfoOfId";
    public static final String SOUND_ID_EFFECT_NAME = "SoundIdInfoOfName";
    public static final String SOUND_ID_IS_APPLYED = "SoundIdIsApplyed";
    public static final String SOUND_ID_SELECTED = "SoundIdSelection";
    /**
     * key for where sound id was opened from
     */
    public static final String SOUND_ID_FROM_WHERE = "SoundIdFromWhere";
    /**
     * local device name
     */
    public static final String DEVICE_NAME = "DeviceName";
    /**
     * marker for an empty effect list
     */
    public static final String LIST_NULL = "EffectListIsNull";
    /**
     * wired headsets for icon id
     */
    public static Map<String, Integer> headsetWiredMap = new ArrayMap<>();
    /**
     * bluetooth headsets for icon id
     */
    public static Map<String, Integer> headsetBTPictureMap = new ArrayMap<>();
    /**
     * audio track params
     */
    public static final int AUDIO_MODE = AudioTrack.MODE_STREAM;
    /**
     * At 48000 Hz, stereo 16-bit PCM is 48000 × 2 channels × 2 bytes = 192000 bytes per second.
     */
    public static final int SAMPLE_RATE = 48000;
    public static final int AUDIO_USAGE = AudioAttributes.USAGE_MEDIA;
    public static final int AUDIO_CONTENT = AudioAttributes.CONTENT_TYPE_MUSIC;
    public static final int CHANNEL = AudioFormat.CHANNEL_OUT_STEREO;
    public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * result interval visit defines for sound id result
     */
    public static final int GAIN_FIT_NUM = 8;
    public static final int ITEM_NUM_ALL = 9;
    public static final int TEST_NUM = 6;
    public static final int GAIN_NUM = 6;
    public static final int MAX_Y_NUM = 12;
    public static final int PAINT_GRID_GAP = 3;
    /**
     * Three labels, ordered low, media, high.
     */
    public static final int[] X_LABEL = {R.string.sound_id_hz_low, R.string.sound_id_hz_media, R.string.sound_id_hz_high};
    /**
     * max length of an effect name
     */
    public static final int EFFECT_NAME_LENGTH = 25;
    /**
     * wait time for bluetooth status in ms
     */
    public static final int SLEEP_WAIT_BLUETOOTH_STATUS = 300;

    public static final int FADING_OUT_DURATION = 400;

    public static final String STR_DEFAULT = "default";
    public static final String MUSIC_TYPE = "MusicType";
    public static final int MUSIC_TYPE_A = 0;
    public static final int MUSIC_TYPE_B = 1;
    public static final int STEAM_TYPE = 3;

    static {
        // Both icon maps hold an entry under STR_DEFAULT, available as a fallback key for headsets
        // without their own entry.
        headsetWiredMap.put(STR_DEFAULT, com.miui.torrera.R.drawable.headset_wired_common);
        headsetBTPictureMap.put(STR_DEFAULT, com.miui.torrera.R.drawable.headset_bt_common);
    }

    /**
     * Keys run from 0 to 2; MUSIC_TYPE_A and MUSIC_TYPE_B select the first two files. Any other
     * key gets null from get().
     */
    public static Map<Integer, String> musicTypeFileMap = new ArrayMap<>(4);

    static {
        musicTypeFileMap.put(0, "NightFever220311.aac");
        musicTypeFileMap.put(1, "RainyCity220311.aac");
        musicTypeFileMap.put(2, "Trace220311.aac");
    }

    /**
     * Throwing here keeps the class from being instantiated, even through reflection.
     */
    private SoundIdConfig() {
        throw new IllegalStateException("SoundIdConfig class");
    }
}
