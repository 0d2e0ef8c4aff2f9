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

    /** Pixels to density-independent pixels, unrounded. */
    public static float pxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * The display-size level the user picked: 1 at the device's own density, 2 when the display
     * is zoomed in (larger), 0 when zoomed out (smaller).
     */
    public static int getDensityLevel(Context context) {
        int density = context.getResources().getConfiguration().densityDpi;
        int stable = android.util.DisplayMetrics.DENSITY_DEVICE_STABLE;
        return density > stable ? 2 : density < stable ? 0 : 1;
    }
}
