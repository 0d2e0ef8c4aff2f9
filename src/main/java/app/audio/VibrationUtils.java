package app.audio;

import android.app.Activity;
import android.media.AudioAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;

public abstract class VibrationUtils {
    /**
     * Predefined effect 0 is a click; usage 13 is assistance sonification.
     */
    public static void vibrate2(Activity activity) {
        ((Vibrator) activity.getSystemService("vibrator")).vibrate(VibrationEffect.createPredefined(0), new AudioAttributes.Builder().setUsage(13).build());
    }
}
