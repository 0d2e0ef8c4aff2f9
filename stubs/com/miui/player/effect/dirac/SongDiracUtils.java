// Stand-in for the vendor music player's effect library
// com.miui.player.effect.dirac.SongDiracUtils: the Bluetooth variant of DiracUtils, which
// DiracUtils.newInstance gives when isUsingSongDiracUtils(). It is a MiSoundUtils (the app casts
// it to one for scenario, effect switch and headset list); it adds nothing the app calls.
package com.miui.player.effect.dirac;

public class SongDiracUtils extends MiSoundUtils {
}
