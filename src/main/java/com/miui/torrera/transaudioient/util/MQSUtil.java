/*
 * Sends one usage event through the platform class android.media.MiuiXlog. The class is found by
 * reflection, an instance is made, and its miuiXlogSend(String) method is called; the returned
 * Integer is logged. Any failure in the lookup, the call or the cast is caught and only printed.
 */
package com.miui.torrera.transaudioient.util;

import android.util.Slog;

import java.lang.reflect.Method;

public class MQSUtil {
    private static final String TAG = "MQSUtil.Transmission";
    /**
     * JSON event body with a single %s slot for daily_use, which trackTransmission fills with an
     * empty string.
     */
    private static final String TRANSMISSION = "{\"name\":\"wireless_transmission\",\"audio_event\":{\"daily_use\":\"%s\"},\"dgt\":\"null\",\"audio_ext\":\"null\"}";
    private MQSUtil() {}
    public static void trackTransmission(){
        try {
            Class<?> miuiXlog = Class.forName("android.media.MiuiXlog");
            Object mClass = miuiXlog.newInstance();
            Method method = miuiXlog.getDeclaredMethod("miuiXlogSend", new Class[]{String.class});
            Object result = method.invoke(mClass,String.format(TRANSMISSION,""));
            Slog.d(TAG,"result: "+((Integer) result).intValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
