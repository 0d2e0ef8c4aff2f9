/*
 * Stores sound-effect choices and custom equalizer gains in one private shared-preferences file
 * behind a process-wide singleton. Each getter reads one key with a default, and each setter
 * writes one key with apply, which saves asynchronously. Custom gains are stored in
 * DiracEqualizer's string form.
 */
package app.audio;

import android.content.Context;
import android.content.SharedPreferences;

import com.miui.torrera.DiracEqualizer;

public final class TorreRaPreferences {
    private static volatile TorreRaPreferences instance;
    private Context context;

    private TorreRaPreferences(Context context) {
        // Storing the application context keeps the singleton from holding the Activity or other
        // short-lived context it was first given.
        this.context = context.getApplicationContext();
    }

    private SharedPreferences.Editor getEditor() {
        return getPreferences().edit();
    }

    private SharedPreferences getPreferences() {
        return this.context.getSharedPreferences("mi_sound_preference", Context.MODE_PRIVATE);
    }

    /**
     * Only the first call's context is used; later arguments are ignored once the instance exists.
     */
    public static TorreRaPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (TorreRaPreferences.class) {
                if (instance == null) {
                    instance = new TorreRaPreferences(context);
                }
            }
        }
        return instance;
    }

    public long getMtbVoiceId() {
        return getPreferences().getLong("mtb_voice_id", 0);
    }

    public float[] getCustomGeq() {
        // Ten slots are returned even when nothing is stored, all 0.0, and parseGains fills them
        // from the stored text.
        float[] gains = new float[10];
        String stored = getPreferences().getString("custom_geq", "");
        if (!stored.isEmpty()) {
            DiracEqualizer.parseGains(stored, gains);
        }
        return gains;
    }

    public int getSelectSpeffectId() {
        return getPreferences().getInt("select_speffect_id", 0);
    }

    public long getSelectCustomizedSoundId() {
        // -1001 is what this getter returns when no id is stored, including after
        // clearSelectCustomizedSoundId.
        return getPreferences().getLong("select_customizedsound_id", -1001);
    }

    public int getBoseEffectId() {
        return getPreferences().getInt("bose_effect_id", 0);
    }

    public int getSelectGeqId() {
        return getPreferences().getInt("select_geq_id", 0);
    }

    public int getGeqPresetId() {
        // This reads the same key as getSelectGeqId, so the two getters always agree, as do their
        // setters.
        return getPreferences().getInt("select_geq_id", 0);
    }

    public long getSelectVoiceId() {
        return getPreferences().getLong("select_voice_id", 0);
    }

    public void clearSelectCustomizedSoundId() {
        getEditor().remove("select_customizedsound_id").apply();
    }

    public void clearSelectVoiceId() {
        // After removal, getSelectVoiceId falls back to 0.
        getEditor().remove("select_voice_id").apply();
    }

    public void saveCustomGeq(float[] gains) {
        getEditor().putString("custom_geq", DiracEqualizer.gainsToString(gains)).apply();
    }

    public void setGeqEnabled(boolean enabled) {
        getEditor().putBoolean("enable_geq", enabled).apply();
    }

    public void setMtbVoiceId(long id) {
        getEditor().putLong("mtb_voice_id", id).apply();
    }

    public void setCustomGeq(float[] gains) {
        // Writes the same key in the same form as saveCustomGeq.
        getEditor().putString("custom_geq", DiracEqualizer.gainsToString(gains)).apply();
    }

    public void setSelectSpeffectId(int id) {
        getEditor().putInt("select_speffect_id", id).apply();
    }

    public void setSelectCustomizedSoundId(long id) {
        getEditor().putLong("select_customizedsound_id", id).apply();
    }

    public void setBoseEffectId(int id) {
        getEditor().putInt("bose_effect_id", id).apply();
    }

    public void setSelectGeqId(int id) {
        getEditor().putInt("select_geq_id", id).apply();
    }

    public void setGeqPresetId(int id) {
        getEditor().putInt("select_geq_id", id).apply();
    }

    public void setSelectVoiceId(long id) {
        getEditor().putLong("select_voice_id", id).apply();
    }
}
