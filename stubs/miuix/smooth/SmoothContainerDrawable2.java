// Stand-in for the vendor's miuix UI library: a rounded container background with a stroke, on
// GradientDrawable (corner radius through setCornerRadius).
package miuix.smooth;

import android.graphics.drawable.GradientDrawable;

public class SmoothContainerDrawable2 extends GradientDrawable {

    private int strokeColor;
    private int strokeWidth;

    public void setStrokeColor(int color) {
        strokeColor = color;
        setStroke(strokeWidth, strokeColor);
    }

    public void setStrokeWidth(int width) {
        strokeWidth = width;
        setStroke(strokeWidth, strokeColor);
    }
}
