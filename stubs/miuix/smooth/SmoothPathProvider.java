// Stand-in for the vendor's miuix UI library: builds the outline path of a rounded shape inside
// a rectangle, inset by an offset (used to keep a stroke inside the bounds).
package miuix.smooth;

import android.graphics.Path;
import android.graphics.RectF;

public class SmoothPathProvider {

    /** The shape for one radius at every corner. */
    public SmoothData buildSmoothData(RectF bounds, float radius, float offsetX, float offsetY) {
        return buildSmoothData(bounds, new float[]{radius, radius, radius, radius}, offsetX,
                offsetY);
    }

    /**
     * The shape for per-corner radii: 4 values (top-left, top-right, bottom-right, bottom-left)
     * or 8 values (an x and a y radius per corner, as Path.addRoundRect takes them).
     */
    public SmoothData buildSmoothData(RectF bounds, float[] radii, float offsetX, float offsetY) {
        RectF rect = new RectF(bounds.left + offsetX, bounds.top + offsetY,
                bounds.right - offsetX, bounds.bottom - offsetY);
        float[] pairs = new float[8];
        for (int i = 0; i < 8; i++) {
            float r = radii.length >= 8 ? radii[i] : radii.length >= 4 ? radii[i / 2] : 0f;
            pairs[i] = Math.max(0f, r - (i % 2 == 0 ? offsetX : offsetY));
        }
        return new SmoothData(rect, pairs);
    }

    /** Replaces the contents of path with the shape and returns it. */
    public Path getSmoothPath(Path path, SmoothData data) {
        Path out = path != null ? path : new Path();
        out.reset();
        out.addRoundRect(data.rect, data.radii, Path.Direction.CW);
        return out;
    }

    /** A rectangle and its 8 corner radii. */
    public static class SmoothData {
        final RectF rect;
        final float[] radii;

        SmoothData(RectF rect, float[] radii) {
            this.rect = rect;
            this.radii = radii;
        }
    }
}
