// Stand-in for the vendor's miuix UI library: a fully rounded background whose colour shows the
// view's state. At rest it draws its colour as set (often fully transparent); pressed, hovered or
// focused it draws that colour with at least a state alpha (stronger in dark mode). With opaque
// blend on, a background colour is drawn under it first.
package miuix.appcompat.internal.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundStateDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int color;
    private boolean darkMode;
    private boolean opaqueBlend;
    private int opaqueBlendBgColor;
    private boolean pressed;
    private boolean highlighted;
    private int alpha = 255;

    public RoundStateDrawable(int color, boolean darkMode) {
        this.color = color;
        this.darkMode = darkMode;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        if (this.color != color) {
            this.color = color;
            invalidateSelf();
        }
    }

    public void setDarkMode(boolean darkMode) {
        if (this.darkMode != darkMode) {
            this.darkMode = darkMode;
            invalidateSelf();
        }
    }

    public void setOpaqueBlend(boolean opaqueBlend) {
        if (this.opaqueBlend != opaqueBlend) {
            this.opaqueBlend = opaqueBlend;
            invalidateSelf();
        }
    }

    public void setOpaqueBlendBgColor(int color) {
        if (opaqueBlendBgColor != color) {
            opaqueBlendBgColor = color;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        rect.set(bounds);
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        if (opaqueBlend) {
            fill(canvas, opaqueBlendBgColor, radius);
        }
        int stateAlpha = pressed ? (darkMode ? 0x33 : 0x1a) : highlighted ? (darkMode ? 0x1f : 0x0f) : 0;
        int colorAlpha = Math.max(color >>> 24, stateAlpha);
        fill(canvas, (color & 0x00ffffff) | (colorAlpha << 24), radius);
    }

    private void fill(Canvas canvas, int argb, float radius) {
        int a = (argb >>> 24) * alpha / 255;
        if (a == 0) {
            return;
        }
        paint.setColor((argb & 0x00ffffff) | (a << 24));
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean newPressed = false;
        boolean newHighlighted = false;
        for (int s : state) {
            if (s == android.R.attr.state_pressed) {
                newPressed = true;
            } else if (s == android.R.attr.state_hovered || s == android.R.attr.state_focused) {
                newHighlighted = true;
            }
        }
        if (newPressed == pressed && newHighlighted == highlighted) {
            return false;
        }
        pressed = newPressed;
        highlighted = newHighlighted;
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
