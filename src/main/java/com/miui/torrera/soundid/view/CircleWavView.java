/*
 * Draws two concentric circles that grow outward from a base radius, animated by onDraw
 * invalidating itself on each frame. Each frame draws both waves in their own colours, grows each
 * by its own step, then blocks the drawing thread for 50 ms in throttle. Once the first wave
 * reaches the outer limit, both waves restart at the base radius after a further 150 ms wait.
 * resume starts the loop, and pause ends it on the next frame.
 */
package com.miui.torrera.soundid.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.miui.torrera.R;

import headset.CurveStyleable;

public class CircleWavView extends View {
    private float baseRadius;
    private int waveColor;
    private float strokeWidth;
    private float centerX;
    private float centerY;
    /**
     * While true, onDraw draws nothing and clears animating, which ends the invalidate loop.
     */
    private boolean paused;
    private boolean animating = false;
    /**
     * Radii of the two waves. Index 1 starts at baseRadius, while index 0 starts at 0 on the first
     * cycle only.
     */
    private float[] wavePositions = new float[2];
    private Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scales both the step per frame and the outer limit. With 0.8 the limit is baseRadius * (1 +
     * 3 * 0.8) = 3.4 * baseRadius.
     */
    private float spacingRatio = 0.8f;
    /**
     * Used as the monitor for the timed waits in throttle.
     */
    private final Object waitLock = new Object();

    public CircleWavView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, CurveStyleable.CircleWavView);
        // Styleable entries are read by index: 0 and 1 are the centre, 2 the colour, 3 the stroke
        // width and 4 the radius. Defaults are 8 px for the radius and 2 px for the stroke.
        baseRadius = obtainStyledAttributes.getDimension(4, 8);
        waveColor = obtainStyledAttributes.getColor(2, R.color.ear_scan_wav_color);
        strokeWidth = obtainStyledAttributes.getDimension(3, 2);
        centerX = obtainStyledAttributes.getDimension(0, 0);
        centerY = obtainStyledAttributes.getDimension(1, 0);

        // A centre left at 0 falls back to half the view's current width or height.
        centerX = (centerX == 0) ? getWidth() / 2f : centerX;
        centerY = (centerY == 0) ? getHeight() / 2f : centerY;


        wavePaint.setColor(waveColor);
        wavePaint.setAntiAlias(true);
        wavePositions[1] = baseRadius;
        obtainStyledAttributes.recycle();
    }

    /**
     * Waits 50 ms per frame. When wave 0 reaches the limit, both waves reset and the wait grows by
     * 150 ms, so the gap between cycles totals 200 ms.
     */
    private void throttle(float[] wavePositions) {
        synchronized (waitLock) {
            try {
                this.waitLock.wait(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (wavePositions[0] >= baseRadius + 3 * baseRadius * spacingRatio) {
            wavePositions[0] = baseRadius;
            wavePositions[1] = baseRadius;
            // Restart both waves, then pause before the next cycle.
            synchronized (waitLock) {
                try {
                    this.waitLock.wait(200 - 50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        animating = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Invalidating before drawing schedules the next frame, so the loop runs until a paused
        // frame clears animating.
        if (animating) {
            invalidate();
        }
        if (!paused) {
            for (int i = 0; i < wavePositions.length; i++) {
                float wavePosition = wavePositions[i];
                if (i == 0) {
                    wavePaint.setColor(getResources().getColor(R.color.ear_scan_wav_color));
                } else {
                    wavePaint.setColor(getResources().getColor(R.color.ear_scan_wav_color_2));
                }
                wavePaint.setDither(true);
                canvas.drawCircle(centerX, centerY, wavePosition, wavePaint);
                // A wave at or beyond the limit stops growing. Steps are 5 * 0.8 = 4 px and 2.5 *
                // 0.8 = 2 px. With baseRadius 8 and a limit of 27.2, wave 0 goes 8, 12 … 28 in
                // five frames, while wave 1 reaches 18 before both reset.
                if (wavePosition < baseRadius + 3 * baseRadius * spacingRatio) {
                    wavePositions[i] = wavePosition + (i == 0 ? 5f : 2.5f) * spacingRatio;
                }
            }
            throttle(wavePositions);
        } else {
            animating = false;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public CircleWavView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }
}
