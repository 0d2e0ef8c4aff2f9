/*
 * Draws and drives a SeekBar vertically, with progress growing from bottom to top. onDraw replaces
 * the SeekBar's drawing with the progress drawable on a canvas rotated by −90° and a thumb placed
 * by the progress ratio. onTouchEvent turns the height of a touch into the horizontal x that the
 * base SeekBar reads, so the base class still computes progress and fires its listeners.
 */
package com.miui.torrera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
    private final Rect thumbBounds = new Rect();

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void drawProgress(Canvas canvas) {
        Drawable progressDrawable = getProgressDrawable();
        if (progressDrawable == null) {
            return;
        }
        canvas.save();

        // Rotate the canvas
        canvas.rotate(-90, getWidth() / 2, getHeight() / 2);
        int width = getWidth();
        int height = getHeight();

        // Adjust the rectangle based on the rotated coordinates
        int left = -((height - width) / 2) + getPaddingBottom();
        int top = ((height - width) / 2) + getPaddingStart();
        int right = (width + height) / 2;
        int bottom = right - getPaddingTop();

        progressDrawable.setBounds(left, top, bottom, right);
        progressDrawable.draw(canvas);
        canvas.restore();
    }

    private void drawThumb(Canvas drawable) {
        Drawable thumb = getThumb();
        int progMax;
        float progRatio;
        int width;
        int height;
        int thumbTop;
        if (thumb == null) {
            return;
        }
        // The thumb's own bounds are saved here and restored after drawing, so the temporary
        // vertical position does not stay on the drawable.
        thumb.copyBounds(this.thumbBounds);

        progRatio = 0.0f;
        width = thumb.getIntrinsicWidth();
        height = thumb.getIntrinsicHeight();
        int trackWidth = (getWidth() - getPaddingStart()) - getPaddingEnd();
        int trackHeight = (getHeight() - getPaddingTop()) - getPaddingBottom();

        progMax = getMax();
        if (progMax > 0) {
            // Inverting the ratio puts maximum progress at the top. With max 0 the ratio stays 0
            // and the thumb sits at the top.
            progRatio = 1.0f - (((float) getProgress()) / progMax);
        }
        // The thumb is centred on its point along the track. Example: track height 200, top
        // padding 10, progress 25 of 100 and a thumb 20 high give ratio 0.75 and top 150 + 10 − 10
        // = 150.
        thumbTop = ((int) (((float) (trackHeight)) * progRatio)) + getPaddingTop() - (height / 2);

        int thumbLeft = ((trackWidth - width) / 2) + getPaddingStart();
        thumb.setBounds(thumbLeft, thumbTop, thumbLeft + width, thumbTop + height);
        thumb.draw(drawable);
        thumb.setBounds(this.thumbBounds);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        drawProgress(canvas);
        drawThumb(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // y is the distance from the bottom of the track, and ratio is its share of the track
        // height. Example: height 300, no padding and a touch at y 75 give 225 / 300 = 0.75, so x
        // is three quarters of the track width.
        float y = (getHeight() - event.getY()) - getPaddingBottom();
        float ratio = y / ((getHeight() - getPaddingTop()) - getPaddingBottom());
        float width = (getWidth() - getPaddingStart()) - getPaddingEnd();
        float x = ratio * width;
        // The base SeekBar reads x mirrored in right-to-left layouts, so x is mirrored here to
        // keep the bottom as the low end.
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            x = width - x;
        }
        event.setLocation(getPaddingStart() + x, event.getY());
        return super.onTouchEvent(event);
    }
}
