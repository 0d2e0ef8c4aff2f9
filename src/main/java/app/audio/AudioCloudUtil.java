/*
 * Reads a JSON string stored in global system settings and looks up a value by key across the
 * objects of a JSON array. getAudioCloudData supplies the raw text and findValueInJson searches
 * it. Both yield an empty string when nothing is found, so callers need to test only for
 * emptiness.
 */
package app.audio;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AudioCloudUtil {
    private static final String logTag = "z.i";

    public static String findValueInJson(String jsonStr, String targetName) {
        String targetKey = targetName.trim();
        Log.d(logTag, "findTargetValueInStr: targetKey " + targetKey);
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            Log.d(logTag, "findTargetValueInStr: jsonArray length " + jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // The first object holding the key wins and later duplicates are ignored. A
                // non-object element or unparsable text raises JSONException, which ends the
                // search with an empty result.
                if (jsonObject.has(targetKey)) {
                    return jsonObject.getString(targetKey);
                }
            }
        } catch (JSONException e) {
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
