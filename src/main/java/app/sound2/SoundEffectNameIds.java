/*
 * Holds three effect-name string ids, set once at class load, in the order of names 0, 2, then 1.
 */
package app.sound2;

import com.miui.torrera.R;

public abstract class SoundEffectNameIds {
    public static final int[] labelIds;

    static {
        labelIds = new int[]{R.string.sound_effect_name_0_20220311, R.string.sound_effect_name_2_20220311, R.string.sound_effect_name_1_20220311};
    }
}
