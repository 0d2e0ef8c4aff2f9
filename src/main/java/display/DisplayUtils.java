package display;

import android.content.Context;

/**
 * Facts about the display the given context shows on.
 */
public abstract class DisplayUtils {

    /**
     * Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2) of the context's current
     * configuration.
     */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
