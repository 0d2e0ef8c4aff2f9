/*
 * Builds JSON event strings about audio feature use and hands them to a platform logging class
 * reached by reflection. For each feature, the save methods keep a code comparing the current
 * state with the first state recorded since the last reset, and reportSoundFunctionUse sends those
 * codes. resetStatus zeroes the codes so the next save records a new baseline. All of this state
 * is static and shared across instances.
 */
package app.audio;

import android.content.Context;
import android.util.Log;
import android.util.Slog;

public class MqsReporter {
    /**
     * A code of 0 means no save since the last reset, and that 0 is also what tells each save
     * method to record a new baseline.
     */
    private static int dolbyStatus = 0;
    private static int spatialAudioStatus = 0;
    private static int surroundStatus = 0;
    private static int soundIdStatus = 0;
    private static int cusSoundStatus = 0;

    private static boolean savedDolbyState;
    private static boolean savedSpatialAudioState;
    private static boolean savedSurroundState;
    private static boolean savedSoundIdState;
    private static boolean savedCusSoundState;

    private Context context;

    public MqsReporter(Context context) {
        this.context = context;
    }

    /**
     * Any failure to find, construct or invoke the logging class returns -1 instead of throwing.
     */
    public static int sendMiuiXlog(String message) {
        try {
            Class<?> cls = Class.forName("android.media.MiuiXlog");
            Object instance = cls.newInstance();
            return (Integer) cls.getDeclaredMethod("miuiXlogSend", String.class).invoke(instance, message);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The saved baseline flags are not cleared; the next save overwrites them because its code is
     * 0.
     */
    public static void resetStatus() {
        dolbyStatus = 0;
        soundIdStatus = 0;
        cusSoundStatus = 0;
        spatialAudioStatus = 0;
        surroundStatus = 0;
    }

    public static void reportCleanSpeakerCount(String pkgName) {
        String mes = "{\"name\":\"clean_speaker_count\",\"audio_event\":{\"clean_speaker\":\"" + pkgName + "\"},\"dgt\":\"null\",\"audio_ext\":\"null\"}";
        Slog.e("MQSUtils.SoundAssist", "reportCleanSpeakerCount:" + mes);
        sendMiuiXlog(mes);
    }

    public static void reportSoundFunctionUse() {
        // The codes are sent as they stand, so any feature not saved since the reset appears as 0.
        String msg = String.format("{\"name\":\"sound_function_use\",\"audio_event\":{\"miSound_used_once\":\"null\",\"dolby_state\":\"%d\",\"spatial_audio\":\"%d\",\"3d_surround\":\"%d\",\"customized_sound\":\"%d\",\"sound_id\":\"%d\"},\"dgt\":\"null\",\"audio_ext\":\"null\"}", dolbyStatus, spatialAudioStatus, surroundStatus, cusSoundStatus, soundIdStatus);
        int result = sendMiuiXlog(msg);
        Slog.d("MQSUtils.SoundIdEffect", "result: " + result + " msg: " + msg);
    }

    public static void saveCusSoundStatus(boolean enable) {
        Log.i("MQSUtils.SoundIdEffect", "saveCusSoundStatus:  " + enable);
        if (cusSoundStatus == 0) {
            savedCusSoundState = enable;
        }
        // Example: a first call with true records true and gives 101; a later false differs from
        // that baseline and gives 200.
        cusSoundStatus = (savedCusSoundState == enable ? 100 : 200) + (enable ? 1 : 0);
    }

    public static void saveHeadsetSettingsStatus(boolean dolbyOn, boolean spatialAudioOn, boolean surroundOn) {
        Log.i("MQSUtils.SoundIdEffect", "saveHeadsetSettingsStatus: " + dolbyOn + " " + spatialAudioOn + " " + surroundOn);
        // The baseline for all three features is taken only when the Dolby code is 0, so the
        // spatial and surround baselines follow Dolby's.
        if (dolbyStatus == 0) {
            savedDolbyState = dolbyOn;
            savedSpatialAudioState = spatialAudioOn;
            savedSurroundState = surroundOn;
        }
        dolbyStatus = (savedDolbyState == dolbyOn ? 100 : 200) + (dolbyOn ? 1 : 0);
        spatialAudioStatus = (savedSpatialAudioState == spatialAudioOn ? 100 : 200) + (spatialAudioOn ? 1 : 0);
        surroundStatus = (savedSurroundState == surroundOn ? 100 : 200) + (surroundOn ? 1 : 0);
    }

    public static void saveSoundIdStatus(boolean status) {
        Log.i("MQSUtils.SoundIdEffect", "saveSoundIdStatus:  " + status);
        if (soundIdStatus == 0) {
            // The baseline is stored inverted. A first call with true saves false and gives 100; a
            // later false then gives 201.
            savedSoundIdState = !status;
        }
        soundIdStatus = (savedSoundIdState != status ? 100 : 200) + (!status ? 1 : 0);
    }

    public static void reportHearingAssist() {
        // The daily_use field is always sent as an empty string.
        Slog.d("MQSUtils.HearingAssist", "result: " + sendMiuiXlog(String.format("{\"name\":\"hearing_assist\",\"audio_event\":{\"daily_use\":\"%s\"},\"dgt\":\"null\",\"audio_ext\":\"null\"}", "")));
    }

    public void reportSoundAssistDailyUse() {
        Slog.e("MQSUtils.SoundAssist", "reportSoundAssistDailyUse:" + "{\"name\":\"sound_assist_daily_use\",\"audio_event\":{\"daily_use_count\":\"null\"},\"dgt\":\"null\",\"audio_ext\":\"null\"}");
        sendMiuiXlog("{\"name\":\"sound_assist_daily_use\",\"audio_event\":{\"daily_use_count\":\"null\"},\"dgt\":\"null\",\"audio_ext\":\"null\"}");
    }
}
