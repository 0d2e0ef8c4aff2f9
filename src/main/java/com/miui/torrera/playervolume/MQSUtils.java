/*
 * Sends sound-assist telemetry through a MiuiXlog instance created with this object.
 * reportSoundAssistDailyUse logs a fixed JSON payload and passes it to miuiXlogSend, which calls
 * the method of the same name on that instance through ReflectUtil. Any exception from the
 * reflective call is logged and not rethrown.
 */
package com.miui.torrera.playervolume;

import android.content.Context;
import android.media.MiuiXlog;
import android.util.Slog;

public class MQSUtils {
    private static final String TAG = "MQSUtils.SoundAssist";
    private Context mContext;
    private MiuiXlog mMiuiXlog = new MiuiXlog();

    public MQSUtils(Context context) {
        mContext = context;
    }

    /**
     * Sends the given info through MiuiXlog's miuiXlogSend via reflection.
     */
    public void miuiXlogSend(String str) {
        try {
            ReflectUtil.callObjectMethod(mMiuiXlog, "miuiXlogSend", new Class[]{String.class}, str);
        } catch (Exception e) {
            Slog.e(TAG, "miuiXlogSend error: " + e);
        }
    }

    public void reportSoundAssistDailyUse() {
        // The payload is a constant, and its daily_use_count field is sent as the string null.
        final String SOUND_ASSIST_DAILY_USE = "{\"name\":\"sound_assist_daily_use\",\"audio_event\":{\"daily_use_count\":\"null\"},\"dgt\":\"null\",\"audio_ext\":\"null\"}";
        Slog.e(TAG, "reportSoundAssistDailyUse:" + SOUND_ASSIST_DAILY_USE);
        miuiXlogSend(SOUND_ASSIST_DAILY_USE);
    }
}
