package app.sound;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.miui.torrera.view.VerticalSeekBar;

/**
 * Draws a progress bar turned a quarter turn so that it fills a vertical view. It rotates the
 * canvas about the view centre and then sets drawable bounds in the rotated frame, so the bar
 * spans the view's height. Only the progress drawable is painted by this class.
 */
public abstract class RotatedSeekBar extends VerticalSeekBar {
    public RotatedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawProgress(Canvas canvas) {
        Drawable progressDrawable = getProgressDrawable();
        if (progressDrawable != null) {
            canvas.save();
            // RTL rotates the other way.
            if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                canvas.rotate(90.0f, getWidth() / 2, getHeight() / 2);
            } else {
                canvas.rotate(-90.0f, getWidth() / 2, getHeight() / 2);
            }
            int width = getWidth();
            int height = getHeight();
            // Bounds are set in the rotated frame, where width and height swap. For width 40 and
            // height 200: diffW is 160, giving x from -80 to 120 and y from 80 to 120. That box is
            // centred on (20,100), the view centre. Each padding is applied to the side it lands
            // on after rotation.
            int diffW = height - width;
            int left = (-diffW) / 2;
            int top = diffW / 2;
            progressDrawable.setBounds(left + getPaddingBottom(), top + getPaddingLeft(), ((width + height) / 2) - getPaddingTop(), Math.round((width + height) / 2.0f) - getPaddingRight());
            progressDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        drawProgress(canvas);
    }
}
