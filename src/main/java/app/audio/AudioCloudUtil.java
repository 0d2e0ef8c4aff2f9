package app.audio;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public abstract class AudioCloudUtil {
    private static final String logTag = "z.i";

    public static String findValueInJson(String jsonStr, String targetName) {
        String targetKey = targetName.trim();
        Log.d(logTag, "findTargetValueInStr: targetKey " + targetKey);
        try {
            h4.a_2 jsonArray = new h4.a_2(jsonStr);
            Log.d(logTag, "findTargetValueInStr: jsonArray length " + jsonArray.b());
            for (int i = 0; i < jsonArray.b(); i++) {
                h4.c jsonObject = jsonArray.a(i);
                if (jsonObject.g(targetKey)) {
                    return jsonObject.f(targetKey);
                }
            }
        } catch (h4.b_2 e) {
            Log.d(logTag, "findTargetValueInStr: error ");
            e.printStackTrace();
        }
        return "";
    }

    public static String getAudioCloudData(Context context, String key) {
        Log.d(logTag, "getAudioCloudData: ");
        String json = Settings.Global.getString(context.getContentResolver(), key);
        return json == null ? "" : json;
    }
}
