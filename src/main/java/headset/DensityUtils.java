package headset;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels for the current display.
 */
public abstract class DensityUtils {

    /** Rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives 28 px. */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
