/*
 * Picks one of two event-name prefixes once, when the class loads, based on
 * DiracUtils.isUsingTorreRa(), and derives the event-name constants from it.
 */
package com.miui.torrera;

import com.miui.player.effect.dirac.DiracUtils;

class HeadsetStatHelper {
    private static final String TAG_DIRAC_SOUND = "dirac_sound";
    private static final String TAG_MI_SOUND = "mi_sound";

    private static final String CATEGORY = "headset_settings";
    private static final String KEY_STATE = "state";
    private static final String KEY_NEW_STATE = "new_state";

    private static final String VALUE_STATE_CLOSE = "关";
    private static final String VALUE_STATE_OPEN = "开";
    /**
     * Assigned exactly once in the static block. The event constants below read it, so that block
     * must stay above their declarations.
     */
    private static final String sTagPrefix;

    static {
        if (DiracUtils.isUsingTorreRa()) {
            sTagPrefix = TAG_MI_SOUND;
        } else {
            sTagPrefix = TAG_DIRAC_SOUND;
        }
    }
    /**
     * For example, with TorreRa this becomes "mi_sound_audio_effect_switch_state".
     */
    private static final String EVENT_AUDIO_EFFECT_SWITCH_STATE = sTagPrefix + "_audio_effect_switch_state";
    /**
     * Built the same way, giving "dirac_sound_click_audio_effect_switch" when isUsingTorreRa() is
     * false.
     */
    private static final String EVENT_CLICK_AUDIO_EFFECT_SWITCH = sTagPrefix + "_click_audio_effect_switch";

    public static void countAudioEffectSwitchState(boolean isOn) {
    }

    public static void countClickAudioEffectSwitch(boolean willOn) {
    }
}
