package app.audio;

import android.content.Context;
import android.util.Log;
import android.util.Slog;

public class MqsReporter {
    private static int headsetStatus1 = 0;
    private static int headsetStatus2 = 0;
    private static int headsetStatus3 = 0;
    private static int soundIdStatus = 0;
    private static int cusSoundStatus = 0;

    private static boolean savedHeadsetState1;
    private static boolean savedHeadsetState2;
    private static boolean savedHeadsetState3;
    private static boolean savedSoundIdState;
    private static boolean savedCusSoundState;

    private Context context;

    public MqsReporter(Context context) {
        this.context = context;
    }

    public static int sendMiuiXlog(String str) {
        try {
            Class<?> cls = Class.forName("android.media.MiuiXlog");
            Object instance = cls.newInstance();
            return (Integer) cls.getDeclaredMethod("miuiXlogSend", String.class).invoke(instance, str);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static void resetStatus() {
        headsetStatus1 = 0;
        soundIdStatus = 0;
        cusSoundStatus = 0;
        headsetStatus2 = 0;
        headsetStatus3 = 0;
    }

    public static void reportCleanSpeakerCount(String pkgName) {
        String mes = "{\"name\":\"clean_speaker_count\",\"audio_event\":{\"clean_speaker\":\"" + pkgName + "\"},\"dgt\":\"null\",\"audio_ext\":\"null\"}";
        Slog.e("MQSUtils.SoundAssist", "reportCleanSpeakerCount:" + mes);
        sendMiuiXlog(mes);
    }

    public static void reportSoundFunctionUse() {
        String msg = String.format("{\"name\":\"sound_function_use\",\"audio_event\":{\"miSound_used_once\":\"null\",\"dolby_state\":\"%d\",\"spatial_audio\":\"%d\",\"3d_surround\":\"%d\",\"customized_sound\":\"%d\",\"sound_id\":\"%d\"},\"dgt\":\"null\",\"audio_ext\":\"null\"}", headsetStatus1, headsetStatus2, headsetStatus3, cusSoundStatus, soundIdStatus);
        int sendMiuiXlog = sendMiuiXlog(msg);
        Slog.d("MQSUtils.SoundIdEffect", "result: " + sendMiuiXlog + " msg: " + msg);
    }

    public static void saveCusSoundStatus(boolean enable) {
        Log.i("MQSUtils.SoundIdEffect", "saveCusSoundStatus:  " + enable);
        if (cusSoundStatus == 0) {
            savedCusSoundState = enable;
        }
        cusSoundStatus = (savedCusSoundState == enable ? 100 : 200) + (enable ? 1 : 0);
    }

    public static void saveHeadsetSettingsStatus(boolean enable1, boolean enable2, boolean enable3) {
        Log.i("MQSUtils.SoundIdEffect", "saveHeadsetSettingsStatus: " + enable1 + " " + enable2 + " " + enable3);
        if (headsetStatus1 == 0) {
            savedHeadsetState1 = enable1;
            savedHeadsetState2 = enable2;
            savedHeadsetState3 = enable3;
        }
        headsetStatus1 = (savedHeadsetState1 == enable1 ? 100 : 200) + (enable1 ? 1 : 0);
        headsetStatus2 = (savedHeadsetState2 == enable2 ? 100 : 200) + (enable2 ? 1 : 0);
        headsetStatus3 = (savedHeadsetState3 == enable3 ? 100 : 200) + (enable3 ? 1 : 0);
    }

    public static void saveSoundIdStatus(boolean status) {
        Log.i("MQSUtils.SoundIdEffect", "saveSoundIdStatus:  " + status);
        if (soundIdStatus == 0) {
            savedSoundIdState = !status;
        }
        soundIdStatus = (savedSoundIdState != status ? 100 : 200) + (!status ? 1 : 0);
    }

    public static void reportHearingAssist() {
        Slog.d("MQSUtils.HearingAssist", "result: " + sendMiuiXlog(String.format("{\"name\":\"hearing_assist\",\"audio_event\":{\"daily_use\":\"%s\"},\"dgt\":\"null\",\"audio_ext\":\"null\"}", "")));
    }

    public void reportSoundAssistDailyUse() {
        Slog.e("MQSUtils.SoundAssist", "reportSoundAssistDailyUse:" + "{\"name\":\"sound_assist_daily_use\",\"audio_event\":{\"daily_use_count\":\"null\"},\"dgt\":\"null\",\"audio_ext\":\"null\"}");
        sendMiuiXlog("{\"name\":\"sound_assist_daily_use\",\"audio_event\":{\"daily_use_count\":\"null\"},\"dgt\":\"null\",\"audio_ext\":\"null\"}");
    }
}
