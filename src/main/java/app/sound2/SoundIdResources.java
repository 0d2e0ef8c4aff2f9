/*
 * Static lookup tables built once at class load: three effect-name string ids, three device-name
 * ids that all point to the same string, and effect audio file names keyed 0 to 2. It also holds
 * wired and Bluetooth picture maps, each with only a "default" drawable, which getHeadsetPicture
 * falls back to.
 */
package app.sound2;

import android.util.ArrayMap;

import com.miui.torrera.R;

import java.util.Map;

public abstract class SoundIdResources {
    public static final int[] effectNameIds;
    public static final int[] deviceNameIds;
    public static Map<Integer, String> effectFiles = new ArrayMap<>(4);
    public static Map wiredPictures = new ArrayMap<>();
    public static Map bluetoothPictures = new ArrayMap<>();
    static {
        int stringId = R.string.sound_id_hz_low;
        effectNameIds = new int[]{stringId, R.string.sound_id_hz_media, R.string.sound_id_hz_high};
        stringId = R.string.sound_id_hz;
        deviceNameIds = new int[]{stringId, stringId, stringId};

        effectFiles.put(0, "NightFever220311.aac");
        effectFiles.put(1, "RainyCity220311.aac");
        effectFiles.put(2, "Trace220311.aac");
        wiredPictures.put("default", R.drawable.headset_wired_common);
        bluetoothPictures.put("default", R.drawable.headset_bt_common);
    }
}
