// Stand-in for the vendor music player's effect library com.miui.player.effect.dirac.DiracUtils:
// the device's Dirac / MiSound headset effect. Support comes from system properties, so a
// Robolectric test sets it with ShadowSystemProperties.override:
//   ro.vendor.audio.dirac.support        isSupportDirac
//   ro.vendor.audio.hifi.support         isSupportHiFi
//   ro.vendor.audio.dirac.typec          isSupportTypeC (USB Type-C headsets)
//   ro.vendor.audio.ear.compensation     isSupportEarcompensation
//   ro.vendor.audio.sfx.torrera          isUsingTorreRa (the MiSound brand: newInstance gives MiSoundUtils)
//   ro.vendor.audio.dirac.bluetooth      isUsingSongDiracUtils (newInstance gives SongDiracUtils)
//   ro.vendor.audio.torrera.bluetooth.enable  isHeadsetSupported (Bluetooth headsets)
// The effect settings belong to the device, not to one instance: every instance sees the switch,
// headset type, HiFi mode and band gains that any instance set. Nothing is applied to audio.
package com.miui.player.effect.dirac;

import android.content.Context;
import android.os.SystemProperties;

import java.util.Arrays;

public class DiracUtils {
    public static boolean sCanInitialize = true;

    static final Object LOCK = new Object();
    private static boolean enabled;
    private static int headsetType;
    private static int hifiMode;
    private static float[] bandGains = new float[0];

    private boolean initialized;

    public static boolean isSupportDirac(Context context) {
        return SystemProperties.getBoolean("ro.vendor.audio.dirac.support", false);
    }

    public static boolean isSupportHiFi() {
        return SystemProperties.getBoolean("ro.vendor.audio.hifi.support", false);
    }

    public static boolean isSupportTypeC() {
        return SystemProperties.getBoolean("ro.vendor.audio.dirac.typec", false);
    }

    public static boolean isSupportEarcompensation() {
        return SystemProperties.getBoolean("ro.vendor.audio.ear.compensation", false);
    }

    public static boolean isUsingTorreRa() {
        return SystemProperties.getBoolean("ro.vendor.audio.sfx.torrera", false);
    }

    public static boolean isUsingSongDiracUtils() {
        return SystemProperties.getBoolean("ro.vendor.audio.dirac.bluetooth", false);
    }

    public static boolean isHeadsetSupported() {
        return SystemProperties.getBoolean("ro.vendor.audio.torrera.bluetooth.enable", false);
    }

    public static DiracUtils newInstance() {
        if (isUsingTorreRa()) {
            return new MiSoundUtils();
        }
        if (isUsingSongDiracUtils()) {
            return new SongDiracUtils();
        }
        return new DiracUtils();
    }

    public void initialize() {
        if (sCanInitialize) {
            initialized = true;
        }
    }

    public boolean hasInitialized() {
        return initialized;
    }

    public void release() {
        initialized = false;
    }

    public boolean isEnabled(Context context) {
        synchronized (LOCK) {
            return enabled;
        }
    }

    public void setEnabled(Context context, boolean enable) {
        synchronized (LOCK) {
            enabled = enable;
        }
    }

    public int getHeadsetType(Context context) {
        synchronized (LOCK) {
            return headsetType;
        }
    }

    public void setHeadsetType(Context context, int type) {
        synchronized (LOCK) {
            headsetType = type;
        }
    }

    public void setHifiMode(int mode) {
        synchronized (LOCK) {
            hifiMode = mode;
        }
    }

    public void setBandGain(Context context, int band, float gain) {
        synchronized (LOCK) {
            if (band >= bandGains.length) {
                bandGains = Arrays.copyOf(bandGains, band + 1);
            }
            bandGains[band] = gain;
        }
    }
}
