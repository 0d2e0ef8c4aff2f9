/*
 * Derives two switch setting key names from a prefix chosen once, at class load, by whether
 * DiracUtils reports TorreRa in use.
 */
package headset;

import com.miui.player.effect.dirac.DiracUtils;

abstract class EffectKeys
{
    private static final String effectPrefix = DiracUtils.isUsingTorreRa() ? "mi_sound" : "dirac_sound";
    private static final String switchStateKey = effectPrefix + "_audio_effect_switch_state";
    private static final String clickSwitchKey = effectPrefix + "_click_audio_effect_switch";

    public static void setEffectEnabled(boolean enabled) {
    }
}
