/*
 * Reads cloud-delivered settings by reflection on a nested platform class that is not in the
 * public SDK, and offers two plain helpers beside it. getCloudDataList and getCloudDataString load
 * that class by name and call one of its static methods through ReflectUtil. Any Exception is
 * printed and turned into an empty list or null. getAudioCloudData reads a Settings.Global string
 * and never returns null, and findTargetValueInStr scans a JSON array text for a key. No state is
 * kept between calls.
 */
package com.miui.torrera.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.miui.torrera.playervolume.ReflectUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过反射调用 android.provider.MiuiSettings$SettingsCloudData 中的方法
 */
public class MiuiCloudUtil {
    private static final String TAG = MiuiCloudUtil.class.getName();

    private MiuiCloudUtil() {
    }

    public static List<Object> getCloudDataList(ContentResolver contentResolver, String moduleName) {
        try {
            Class<?> clazz = Class.forName("android.provider.MiuiSettings$SettingsCloudData");
            Class[] parameterTypes = new Class[2];
            parameterTypes[0] = ContentResolver.class;
            parameterTypes[1] = String.class;
            Object[] parameters = new Object[2];
            parameters[0] = contentResolver;
            parameters[1] = moduleName;
            // The types in parameterTypes and the values in parameters are given in the same
            // order.
            List<Object> result = ReflectUtil.<List>callStaticObjectMethod(clazz,List.class,"getCloudDataList"
                    ,parameterTypes,parameters);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // A new empty list on failure lets callers iterate the result without a null check.
            return new ArrayList<>();
        }
    }

    public static String getCloudDataString(ContentResolver contentResolver, String moduleName, String key, String defValue) {
        try {
            Class<?> clazz = Class.forName("android.provider.MiuiSettings$SettingsCloudData");
            Class[] parameterTypes = new Class[4];
            parameterTypes[0] = ContentResolver.class;
            parameterTypes[1] = String.class;
            parameterTypes[2] = String.class;
            parameterTypes[3] = String.class;

            // The four arguments are passed one by one here, in the same order as parameterTypes.
            String result = ReflectUtil.callStaticObjectMethod(clazz,String.class,"getCloudDataString",parameterTypes,
                    contentResolver,moduleName,key,defValue);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // Failure gives null rather than defValue, so callers must handle null as well as the
            // default.
            return null;
        }
    }

    public static String getAudioCloudData(Context context, String audioCloudVersion) {
        Log.d(TAG, "getAudioCloudData: ");
        // The audioCloudVersion argument is used as the Settings.Global key name.
        String value = Settings.Global.getString(context.getContentResolver(), audioCloudVersion);
        return value == null ? "" : value;
    }

    public static String findTargetValueInStr(String str, String targetKey) {
        // Only the key is trimmed, and a null key throws before the try block.
        targetKey = targetKey.trim();
        Log.d(TAG, "findTargetValueInStr: targetKey "+targetKey);
        try {
            JSONArray jsonArray = new JSONArray(str);
            Log.d(TAG, "findTargetValueInStr: jsonArray length "+jsonArray.length());
            // The first object that holds the key wins: for [{"a":"1"},{"a":"2"}] and key "a" the
            // result is "1".
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has(targetKey)){
                    return jsonObject.getString(targetKey);
                }
            }
            // A missing key, an empty array and unparsable text all give "", so callers can't tell
            // them apart.
            return "";
        } catch (JSONException e) {
            Log.d(TAG, "findTargetValueInStr: error ");
            e.printStackTrace();
            return "";
        }
    }
}
