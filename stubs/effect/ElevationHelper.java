// Stand-in for the vendor's miuix UI library: effect.ElevationHelper, which casts a coloured drop
// shadow under a view. Here the framework's outline shadow does the work: the shadow colour
// becomes the outline's spot and ambient colour and the radius the view's elevation; the outline
// shadow has no offset, so the offsets are not used. clear takes the elevation back to 0.
// Outline shadow colours exist on every API level the app runs on (29 and up).
package effect;

import android.view.View;

public final class ElevationHelper {
    public static final boolean SUPPORTED = true;

    private ElevationHelper() {
    }

    public static void applyShadow(View view, int color, int offsetX, int offsetY, int radius) {
        view.setOutlineSpotShadowColor(color);
        view.setOutlineAmbientShadowColor(color);
        view.setElevation(radius);
    }

    public static void clear(View view) {
        view.setElevation(0f);
    }
}
