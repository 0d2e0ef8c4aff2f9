/*
 * Keeps the user's sound selections in one private SharedPreferences file, reached through a
 * lazily created, process-wide singleton. Each getter reads the file again and each setter writes
 * with apply(), so a write goes to disk asynchronously but later reads in the same process see it.
 * Custom equalizer gains are stored as text, and DiracEqualizer converts them in both directions.
 */
package com.miui.torrera.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.miui.torrera.DiracEqualizer;

public final class SharePreferenceHelper {
    private static final String SP_NAME = "mi_sound_preference";
    private static final String KEY_SELECT_CUSTOMIZEDSOUND_ID = "select_customizedsound_id";
    private static final String KEY_SELECT_GEQ_ID = "select_geq_id";
    private static final String KEY_CUSTOM_GEQ = "custom_geq";
    /**
     * volatile makes the double-checked locking in instance() publish a fully built object to
     * other threads.
     */
    private static volatile SharePreferenceHelper sInstance;
    private Context mContext;

    private SharePreferenceHelper(Context context) {
        // Holding the application context keeps the singleton from retaining an Activity.
        this.mContext = context.getApplicationContext();
    }

    public static SharePreferenceHelper instance(Context context) {
        if (sInstance == null) {
            synchronized (SharePreferenceHelper.class) {
                if (sInstance == null) {
                    // Only the first caller's context is used, and the context passed on later
                    // calls is ignored.
                    sInstance = new SharePreferenceHelper(context);
                }
            }
        }
        return sInstance;
    }

    private SharedPreferences getSp() {
        return mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        return getSp().edit();
    }

    public void setSelectCustomizedsoundId(long id) {
        getEditor().putLong(KEY_SELECT_CUSTOMIZEDSOUND_ID, id).apply();
    }

    public long getSelectCustomizedsoundId() {
        // Gives -1001 when no id was ever stored or after removeSelectCustomizedSoundId.
        return getSp().getLong(KEY_SELECT_CUSTOMIZEDSOUND_ID, -1001);
    }

    public void removeSelectCustomizedSoundId() {
        getEditor().remove(KEY_SELECT_CUSTOMIZEDSOUND_ID).apply();
    }

    public int getSelectGeqId() {
        // Gives 0 when nothing is stored.
        return getSp().getInt(KEY_SELECT_GEQ_ID, 0);
    }

    public void setSelectGeqId(int id) {
        getEditor().putInt(KEY_SELECT_GEQ_ID, id).apply();
    }

    /**
     * Always returns ten bands. They are all zero when nothing is stored, otherwise parseGains fills
     * the array in place.
     */
    public float[] getCustomGeq() {
        float[] data = new float[10];
        String dataStr = getSp().getString(KEY_CUSTOM_GEQ, "");
        if (!dataStr.isEmpty()) {
            DiracEqualizer.parseGains(dataStr, data);
        }
        return data;
    }

    public void setCustomGeq(float[] data) {
        // The text written here is what getCustomGeq later parses back into its ten-element array.
        String dataStr = DiracEqualizer.gainsToString(data);
        getEditor().putString(KEY_CUSTOM_GEQ, dataStr).apply();
    }
}
