/*
 * Plays the platform's predefined click haptic once through the activity's Vibrator service,
 * tagged with assistance-sonification audio attributes.
 */
package app.audio;

import android.app.Activity;
import android.media.AudioAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;

public abstract class VibrationUtils {
    public static void vibrate2(Activity activity) {
        ((Vibrator) activity.getSystemService("vibrator")).vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build());
    }
}
