// Stand-in for the vendor framework's audio effect manager (reached by the app as
// effect.EffectManager): which device effects exist, which are switched on, and the equalizer and
// distance-perception (DSO) settings. Dolby, TorreRa and "none" are one choice (switching one on
// switches the others off; switching the chosen one off leaves none); spatial audio and 3D
// surround are separate switches. Support comes from system properties, so a Robolectric test
// sets it with ShadowSystemProperties.override:
//   ro.vendor.audio.dolby.dax.support         Dolby
//   ro.vendor.audio.sfx.torrera               TorreRa
//   ro.audio.spatializer_enabled              spatial audio
//   ro.vendor.audio.feature.spatial (bit 1)   3D surround
// An effect is available when it is supported, and active when it is also switched on; a switch
// on an unsupported effect is ignored. setDsoEnabled writes persist.sys.audio.dso.enable, the
// property the app reads the DSO state from. After each switch, as the platform does, it sends
// miui.intent.action.ACTION_AUDIO_EFFECT_REFRESH with a "bundle" of the *_available and *_active
// states from the context given to init. Nothing is applied to audio.
package effect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;

public class EffectManager {
    public static final String DOLBY_EFFECT = "dolby";
    public static final String TORRERA_EFFECT = "torrera";
    public static final String NONE_EFFECT = "none";
    public static final String SPATIAL_EFFECT = "spatial_audio";
    public static final String SURROUND_EFFECT = "3d_surround";

    private static final EffectManager INSTANCE = new EffectManager();

    private Context context;
    private String selectedEffect = NONE_EFFECT;
    private boolean spatialEnabled;
    private boolean surroundEnabled;
    private int[] equalizerBandGains = new int[0];

    public static EffectManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    public boolean isSupported(String effect) {
        switch (effect) {
            case DOLBY_EFFECT:
                return SystemProperties.getBoolean("ro.vendor.audio.dolby.dax.support", false);
            case TORRERA_EFFECT:
                return SystemProperties.getBoolean("ro.vendor.audio.sfx.torrera", false);
            case NONE_EFFECT:
                return true;
            case SPATIAL_EFFECT:
                return SystemProperties.getBoolean("ro.audio.spatializer_enabled", false);
            case SURROUND_EFFECT:
                return ((SystemProperties.getInt("ro.vendor.audio.feature.spatial", 0) >> 1) & 1) == 1;
            default:
                return false;
        }
    }

    public boolean isAvailable(String effect) {
        return isSupported(effect);
    }

    public synchronized boolean isEnabled(String effect) {
        switch (effect) {
            case DOLBY_EFFECT:
            case TORRERA_EFFECT:
            case NONE_EFFECT:
                return selectedEffect.equals(effect);
            case SPATIAL_EFFECT:
                return spatialEnabled;
            case SURROUND_EFFECT:
                return surroundEnabled;
            default:
                return false;
        }
    }

    public boolean isActive(String effect) {
        return isEnabled(effect) && isAvailable(effect);
    }

    public synchronized void setEnabled(String effect, boolean enable) {
        if (!isSupported(effect)) {
            return;
        }
        switch (effect) {
            case DOLBY_EFFECT:
            case TORRERA_EFFECT:
            case NONE_EFFECT:
                if (enable) {
                    selectedEffect = effect;
                } else if (selectedEffect.equals(effect)) {
                    selectedEffect = NONE_EFFECT;
                }
                break;
            case SPATIAL_EFFECT:
                spatialEnabled = enable;
                break;
            case SURROUND_EFFECT:
                surroundEnabled = enable;
                break;
            default:
                break;
        }
        sendRefresh();
    }

    private void sendRefresh() {
        if (context == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("dolby_available", isAvailable(DOLBY_EFFECT));
        bundle.putBoolean("torrera_available", isAvailable(TORRERA_EFFECT));
        bundle.putBoolean("none_available", isAvailable(NONE_EFFECT));
        bundle.putBoolean("surround_available", isAvailable(SURROUND_EFFECT));
        bundle.putBoolean("spatial_available", isAvailable(SPATIAL_EFFECT));
        bundle.putBoolean("dolby_active", isActive(DOLBY_EFFECT));
        bundle.putBoolean("torrera_active", isActive(TORRERA_EFFECT));
        bundle.putBoolean("surround_active", isActive(SURROUND_EFFECT));
        bundle.putBoolean("spatial_active", isActive(SPATIAL_EFFECT));
        context.sendBroadcast(new Intent("miui.intent.action.ACTION_AUDIO_EFFECT_REFRESH")
                .putExtra("bundle", bundle));
    }

    public void setDsoEnabled(boolean enable) {
        SystemProperties.set("persist.sys.audio.dso.enable", String.valueOf(enable));
    }

    public synchronized void setEqualizerBandGains(int[] gains) {
        equalizerBandGains = gains.clone();
    }
}
