/*
 * Reads and writes string and boolean entries in private SharedPreferences files, some in a fixed
 * file and some in a file named by the caller.
 */
package headset;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers over SharedPreferences files.
 */
public abstract class SoundIdPrefs {

    /**
     * Returns null when the key is absent, unlike getPrefString, which returns an empty string.
     */
    public static String getDiracValue(Context context, String preferencesKey) {
        return context.getSharedPreferences("dirac", Context.MODE_PRIVATE).getString(preferencesKey, null);
    }

    public static String getPrefString(Context context, String prefName, String key) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * apply updates memory at once and disk asynchronously, so a read right after sees the change
     * but a disk failure is not reported.
     */
    public static void removePref(Context context, String prefName, String key) {
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        prefsEditor.remove(key);
        prefsEditor.apply();
    }

    /**
     * The only boolean writer; nothing in this class reads this file back.
     */
    public static void putHeadsetBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("com.miui.torrera.HeadsetSettings", Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean(key, value);
        prefsEditor.apply();
    }

    public static void putDiracString(Context context, String preferencesKey, String value) {
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("dirac", Context.MODE_PRIVATE).edit();
        prefsEditor.putString(preferencesKey, value);
        prefsEditor.apply();
    }

    public static void putPrefString(Context context, String prefName, String prefKey, String prefValue) {
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        prefsEditor.putString(prefKey, prefValue);
        prefsEditor.apply();
    }

}
