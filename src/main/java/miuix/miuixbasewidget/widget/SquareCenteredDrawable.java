/*
 * Wraps a drawable so it draws as the largest square that fits the host view's padded content
 * area, centered there. Bounds are recomputed on every draw from the view's current size and
 * padding, ignoring this drawable's own bounds. Alpha, color filter, opacity and constant state
 * are delegated to the wrapped drawable.
 */
package miuix.miuixbasewidget.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

class SquareCenteredDrawable extends Drawable {
    private final View view;
    private final Drawable drawable;

    private final Paint paint;

    SquareCenteredDrawable(View view, Drawable drawable) {
        if (view == null) {
            throw new IllegalArgumentException("View must not be null");
        }
        if (drawable == null) {
            throw new IllegalArgumentException("Drawable must not be null");
        }

        this.view = view;
        this.drawable = drawable;
        this.paint = new Paint();
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public void draw(Canvas canvas) {
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();

        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();

        int availableWidth = viewWidth - paddingLeft - paddingRight;
        int availableHeight = viewHeight - paddingTop - paddingBottom;

        // The smaller available side sets the square. Example: a 200x120 view with 10 px padding
        // all round leaves 180x100, so the size is 100.
        int size = Math.min(availableWidth, availableHeight);

        // Centers the square in the leftover space. Continuing the example, left = 10 + 80/2 = 50
        // and top = 10 + 0 = 10, giving bounds (50, 10, 150, 110). An odd leftover rounds down, so
        // the extra pixel falls on the right or bottom.
        int left = paddingLeft + (availableWidth - size) / 2;
        int top = paddingTop + (availableHeight - size) / 2;
        int right = left + size;
        int bottom = top + size;

        // The wrapped drawable's bounds are overwritten on each draw, so any bounds set on it
        // elsewhere do not last.
        drawable.setBounds(left, top, right, bottom);
        drawable.draw(canvas);
    }

    @Override
    public ConstantState getConstantState() {
        // The state belongs to the wrapped drawable, so a drawable created from it is a copy of
        // the wrapped drawable without this square centering.
        return drawable.getConstantState();
    }
}
