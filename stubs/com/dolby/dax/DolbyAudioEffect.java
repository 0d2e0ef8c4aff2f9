// Stand-in for the Dolby DAX SDK's com.dolby.dax.DolbyAudioEffect: the device's Dolby audio
// effect, an android.media.audiofx.AudioEffect (Robolectric's ShadowAudioEffect plays the
// native side). The Dolby settings belong to the device, not to one instance: every instance
// sees the switch, profile and DAP parameters (per profile) that any instance set. Nothing is
// applied to audio. The device has NUM_PROFILES profiles; until a graphic equalizer is set for a
// profile its gains are flat (GEQ_BANDS zeros). The dialog enhancer, intelligent equalizer, bass
// enhancer, reverb reduction and volume leveler, which the app only reads, report off / 0.
package com.dolby.dax;

import android.media.audiofx.AudioEffect;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DolbyAudioEffect extends AudioEffect {
    private static final UUID EFFECT_UUID_DAX = UUID.nameUUIDFromBytes("com.dolby.dax".getBytes());
    private static final int NUM_PROFILES = 4;
    private static final int GEQ_BANDS = 20;

    private static final Object LOCK = new Object();
    private static boolean dsOn;
    private static int profile;
    private static final Map<Integer, Map<Integer, int[]>> DAP_PARAMETERS = new HashMap<>();

    private boolean released;

    public DolbyAudioEffect(int priority, int audioSession) {
        super(EFFECT_TYPE_NULL, EFFECT_UUID_DAX, priority, audioSession);
    }

    @Override
    public boolean hasControl() {
        return !released;
    }

    @Override
    public void release() {
        released = true;
        super.release();
    }

    private void checkState() {
        if (released) {
            throw new IllegalStateException("DolbyAudioEffect released");
        }
    }

    public boolean getDsOn() {
        checkState();
        synchronized (LOCK) {
            return dsOn;
        }
    }

    public void setDsOn(boolean on) {
        checkState();
        synchronized (LOCK) {
            dsOn = on;
        }
    }

    public int getProfile() {
        checkState();
        synchronized (LOCK) {
            return profile;
        }
    }

    public void setProfile(int profile) {
        checkState();
        synchronized (LOCK) {
            DolbyAudioEffect.profile = profile;
        }
    }

    public int getNumOfProfiles() {
        checkState();
        return NUM_PROFILES;
    }

    public void setDapParameter(int profile, int parameter, int[] values) {
        checkState();
        synchronized (LOCK) {
            DAP_PARAMETERS.computeIfAbsent(profile, p -> new HashMap<>()).put(parameter, values.clone());
        }
    }

    public int[] getGeqBandGains() {
        checkState();
        synchronized (LOCK) {
            Map<Integer, int[]> parameters = DAP_PARAMETERS.get(profile);
            int[] gains = parameters != null
                    ? parameters.get(DsParams.GraphicEqualizerBandGains.toInt()) : null;
            return gains != null ? gains.clone() : new int[GEQ_BANDS];
        }
    }

    public boolean getDialogEnhancerEnabled() {
        checkState();
        return false;
    }

    public int getDialogEnhancerAmount() {
        checkState();
        return 0;
    }

    public int getIeqPreset() {
        checkState();
        return 0;
    }

    public boolean getBassEnhancerEnabled() {
        checkState();
        return false;
    }

    public boolean getReverbReductionEnabled() {
        checkState();
        return false;
    }

    public int getReverbReductionAmount() {
        checkState();
        return 0;
    }

    public boolean getVolumeLevelerEnabled() {
        checkState();
        return false;
    }

    public int getVolumeLevelerAmount() {
        checkState();
        return 0;
    }
}
