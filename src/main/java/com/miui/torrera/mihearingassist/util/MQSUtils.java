/*
 * Reports one hearing-assist daily-use event by loading android.media.MiuiXlog through reflection,
 * creating an instance and invoking its miuiXlogSend(String) with a JSON payload whose daily_use
 * field is filled by String.format. Any failure, including a missing class or method, is caught
 * and printed, so callers never see an exception.
 */
package com.miui.torrera.mihearingassist.util;

import android.util.Slog;

import java.lang.reflect.Method;

public class MQSUtils {

    private static final String TAG = "MQSUtils.HearingAssist";
    private MQSUtils() {
    }

    public static void trackHearingAssist() {
        try {
            final String HEARINGASSIST = "{\"name\":\"hearing_assist\",\"audio_event\":{\"daily_use\":\"%s\"},\"dgt\":\"null\",\"audio_ext\":\"null\"}";
            Class<?> miuiXlogClass = Class.forName("android.media.MiuiXlog");
            Object miuiXlog = miuiXlogClass.newInstance();
            Method miuiXlogSend = miuiXlogClass.getDeclaredMethod("miuiXlogSend", String.class);
            String info = String.format(HEARINGASSIST, "");
            int result = (int) miuiXlogSend.invoke(miuiXlog, info);
            Slog.d(TAG, "result: " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
