/*
 * Reports a wireless_transmission audio event by reflectively loading a platform logging class,
 * instantiating it and invoking its miuiXlogSend method with a JSON payload. The integer result is
 * logged, and any failure, including the class being absent, is printed rather than thrown.
 */
package util;

import android.util.Slog;

import java.lang.reflect.Method;

public abstract class MiuiXlogReporter {
    public static void sendTransmissionLog() {
        Class clazz;
        try {
            clazz = Class.forName("android.media.MiuiXlog");
            Object objNewInstance = clazz.newInstance();
            Method declaredMethod = clazz.getDeclaredMethod("miuiXlogSend", String.class);
            String str = String.format("{\"name\":\"wireless_transmission\",\"audio_event\":{\"daily_use\":\"%s\"},\"dgt\":\"null\",\"audio_ext\":\"null\"}", "");
            Slog.d("MQSUtil.Transmission", "result: " + ((Integer) declaredMethod.invoke(objNewInstance, str)).intValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
