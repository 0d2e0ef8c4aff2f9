/*
 * Vertical seek bar that draws only its progress drawable, rotated so that progress runs from the
 * bottom edge to the top.
 */
package com.miui.torrera.playervolume;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.miui.torrera.view.VerticalSeekBar;

public class VolumeVerticalSeekBar extends VerticalSeekBar {
    public VolumeVerticalSeekBar(Context context) {
        super(context);
    }

    public VolumeVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VolumeVerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * With no call to super, only the progress drawable is painted here.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        drawProgress(canvas);
    }

    private void drawProgress(Canvas canvas) {
        final Drawable d = getProgressDrawable();

        if (d != null) {
            // Saving and restoring keeps the rotation from affecting anything drawn on the canvas
            // later.
            canvas.save();
            // Translate 0 - max to bottom - top
            canvas.rotate(-90.0f, getWidth() / 2, getHeight() / 2);

            final int width = getWidth();
            final int height = getHeight();
            // Bounds are laid out horizontally around the view centre, then rotated upright; width
            // 40, height 200 gives dw 160 and, without padding, a 200 by 40 box centred on (20,
            // 100).
            final int dw = height - width;
            d.setBounds(-dw / 2 + getPaddingBottom(),
                        dw / 2 + getPaddingLeft(),
                        (height + width) / 2 - getPaddingTop(),
                        Math.round((height + width) / 2.0f) - getPaddingRight());

            d.draw(canvas);

            canvas.restore();
        }
    }
}
