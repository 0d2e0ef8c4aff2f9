/*
 * Draws two stroked wave lines across the view and animates their horizontal scroll and amplitude.
 * startAnim runs an endless ValueAnimator; each update moves the amplitude toward targetAmplitude,
 * advances offsetX and posts an invalidate. onDraw builds both paths from the current state.
 * stopAnim sets a flag that the next update sees, which then cancels the animator. onSizeChanged
 * sets the wavelength from the view width and puts the baseline at half the height.
 */
package com.miui.torrera.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class MyWaveView extends View {


    private Paint firstPaint, secondPaint;
    private Path  firstPath, secondPath;
    private int   strokeWidth;
    private float centerY;
    private float waveWidth;
    private int   firstColor, secondColor;
    //波纹振幅
    private float amplitude;
    /**
     * Amplitude change per frame, truncated to whole pixels: at density 3, 1.2dp is 3.6, which
     * becomes 3.
     */
    private float animStep;
    private ValueAnimator animator;
    private float         targetAmplitude;
    private float         offsetSpeed;
    public  int           offsetX;
    /**
     * Written by stopAnim and read in the animator callback, so it is volatile to keep writes
     * visible across threads.
     */
    private volatile boolean stopped = false;

    public MyWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        amplitude = 0F;
        targetAmplitude = 0F;
        animStep = (int) MyWaveView.dpToPx(getContext(), 1.2f);
        offsetSpeed = 5;
        firstColor = 0xffffffff;
        secondColor = 0xa6ffffff;
        strokeWidth = (int) MyWaveView.dpToPx(getContext(), 1);
        initPaints();
    }


    public static float dpToPx(final Context context, final float dpValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, metrics);
    }

    /**
     * The path starts at -2*waveWidth+offsetX, and each loop draws a crest and a trough spanning
     * 2*waveWidth while i grows by waveWidth. With width 1000 the loop runs twice, so the path
     * spans 4000px and covers the view for any offsetX in [0, 2000). A control point of -amplitude
     * puts the crest above the mid-height baseline.
     */
    private void drawFirstWave(Canvas canvas, Path path, Paint paint) {
        path.reset();
        path.moveTo(-2 * waveWidth + offsetX, getHeight() - centerY);
        int i = 0;
        while (i < getWidth() + waveWidth) {
            path.rQuadTo(waveWidth / 2, -amplitude, waveWidth, 0);
            path.rQuadTo(waveWidth / 2, amplitude, waveWidth, 0);
            i = (int) (i + waveWidth);
        }
        canvas.drawPath(path, paint);
    }

    private void drawSecondWave(Canvas canvas, Path path, Paint paint) {
        // The second wave uses 80% of the amplitude and starts 145dp further left, so it sits out
        // of phase with the first.
        float   amplitude = this.amplitude * 20 / 25;
        path.reset();
        path.moveTo(-2 * waveWidth + offsetX - dpToPx(this.getContext(), 145), getHeight() - centerY);
        int i = 0;
        while (i < getWidth() + waveWidth) {
            path.rQuadTo(waveWidth / 2, -amplitude, waveWidth, 0);
            path.rQuadTo(waveWidth / 2, amplitude, waveWidth, 0);
            i = (int) (i + waveWidth);
        }
        canvas.drawPath(path, paint);
    }

    private void initPaints() {
        firstPaint = new Paint();
        firstPaint.setStyle(Paint.Style.STROKE);
        firstPaint.setColor(firstColor);
        firstPaint.setStrokeWidth(strokeWidth);
        secondPaint = new Paint();
        secondPaint.setStyle(Paint.Style.STROKE);
        secondPaint.setColor(secondColor);
        secondPaint.setStrokeWidth(strokeWidth);
        firstPath = new Path();
        secondPath = new Path();
    }

    public void startAnim() {
        stopped = false;
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(3000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (stopped) {
                    animation.cancel();
                    return;
                }
                // Amplitude climbs by animStep while it is below the target and falls by animStep
                // otherwise, so it steps back and forth around the target. It is set to 0 once it
                // reaches animStep or less while falling.
                if (targetAmplitude > amplitude) {
                    amplitude = amplitude + animStep;
                } else if (amplitude > animStep) {
                    amplitude = amplitude - animStep;
                } else {
                    amplitude = 0;
                }
                // Speed is int(9dp) plus amplitude*2/50. At density 3 that is 27 + 0.04*amplitude,
                // so an amplitude of 60 gives 29.4, which becomes 29 when added to the int
                // offsetX.
                offsetSpeed = (int) dpToPx(getContext(), 9) + dpToPx(getContext(), 2) / dpToPx(getContext(), 50) * amplitude;
                offsetX += offsetSpeed;
                // The wave pattern repeats every 2*waveWidth, so jumping back to 0 at that point
                // does not show on screen.
                if (-2 * waveWidth + offsetX >= 0) {
                    offsetX = 0;
                }
                postInvalidate();
            }
        });
        animator.start();
    }

    public void stopAnim() {
        Log.d("MyWaveView", "stopAnim");
        // The animator is not cancelled here; its next update sees the flag and cancels itself.
        stopped = true;
        amplitude = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFirstWave(canvas, firstPath, firstPaint);
        drawSecondWave(canvas, secondPath, secondPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Each crest or trough spans the full view width.
        waveWidth = w;
        centerY = h / 2f;
    }

    public void setTargetWaveHeight(float height) {
        targetAmplitude = height;
    }
}
