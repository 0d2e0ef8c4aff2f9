// Stand-in for the vendor music player's effect library com.miui.player.effect.dirac.MiSoundUtils:
// the MiSound (TorreRa) variant of DiracUtils, which DiracUtils.newInstance gives when
// isUsingTorreRa(). Besides the base settings it keeps the scenario, 3D surround switch, effect
// mode, sound-ID gains, gain table and sound-ID switch, device-wide like the base. The headsets the
// device has tunings for come from the system property ro.vendor.audio.dirac.headsets, written
// "id:preset,id:preset" (none when unset); getHeadsets lists the ids in that order and
// getHeadsetTypeMap maps each id to its preset (the value setHeadsetType takes).
package com.miui.player.effect.dirac;

import android.os.SystemProperties;

import java.util.LinkedHashMap;
import java.util.Map;

public class MiSoundUtils extends DiracUtils {
    private static int scenario;
    private static boolean surround3d;
    private static int effectMode;
    private static float[] soundIdGain = new float[0];
    private static float[] gainTable = new float[0];
    private static int soundIdEnable;

    public MiSoundUtils() {
    }

    public int getScenario() {
        synchronized (LOCK) {
            return scenario;
        }
    }

    public void setScenario(int value) {
        synchronized (LOCK) {
            scenario = value;
        }
    }

    public void setEffectEnable(boolean enable) {
        setEnabled(null, enable);
    }

    public void set3DSurroundEnable(boolean enable) {
        synchronized (LOCK) {
            surround3d = enable;
        }
        // The device reports the switch in this property, where the app reads it back.
        SystemProperties.set("persist.vendor.audio.3dsurround.enable", String.valueOf(enable));
    }

    public void setEffectMode(int mode) {
        synchronized (LOCK) {
            effectMode = mode;
        }
    }

    public void setSoundIdGain(float[] gains) {
        synchronized (LOCK) {
            soundIdGain = gains.clone();
        }
    }

    public float[] getSoundIdGain() {
        synchronized (LOCK) {
            return soundIdGain.clone();
        }
    }

    public int getEffectMode() {
        synchronized (LOCK) {
            return effectMode;
        }
    }

    public float[] getGainTable() {
        synchronized (LOCK) {
            return gainTable.clone();
        }
    }

    public void setGainTable(float[] table) {
        synchronized (LOCK) {
            gainTable = table.clone();
        }
    }

    public int getSoundIdEnable() {
        synchronized (LOCK) {
            return soundIdEnable;
        }
    }

    public void setSoundIdEnable(int enable) {
        synchronized (LOCK) {
            soundIdEnable = enable;
        }
    }

    public int[] getHeadsets() {
        Map<Integer, Integer> headsets = getHeadsetTypeMap();
        int[] ids = new int[headsets.size()];
        int i = 0;
        for (int id : headsets.keySet()) {
            ids[i++] = id;
        }
        return ids;
    }

    public Map<Integer, Integer> getHeadsetTypeMap() {
        Map<Integer, Integer> headsets = new LinkedHashMap<>();
        String table = SystemProperties.get("ro.vendor.audio.dirac.headsets", "");
        for (String entry : table.split(",")) {
            String[] idAndPreset = entry.trim().split(":");
            if (idAndPreset.length == 2) {
                try {
                    headsets.put(Integer.parseInt(idAndPreset[0].trim()),
                            Integer.parseInt(idAndPreset[1].trim()));
                } catch (NumberFormatException e) {
                    // A malformed entry is not a headset the device knows.
                }
            }
        }
        return headsets;
    }
}
