/*
 * Draws two scrolling wave lines about the view's vertical middle: a white front wave and a
 * translucent back wave shifted left at 80% of its amplitude. start() runs an endless linear
 * animator. On each tick it moves amplitude one smoothStep toward targetAmplitude, advances phase
 * by a step that grows with amplitude, and requests a redraw. onDraw rebuilds both paths from
 * phase, amplitude and wavePeriod, which onSizeChanged sets to the view width. stop() sets the
 * flag each tick checks, zeroes amplitude and cancels the animator.
 */
package com.miui.torrera.soundid.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class MusicWaveView extends View {
    private Path wavePath;
    private Paint linePaint; // 波浪画笔
    float wavePeriod; // 波浪周期

    private Paint backPaint; // 后波浪画笔
    private Path backWavePath;// 后波浪路径

    ValueAnimator animator;
    float centerY;
    int phase;
    /**
     * 1 * 1.2 = 1.2 px, the amount amplitude moves per animator tick.
     */
    float smoothStep = scaleByFactor(1);
    int strokeWidth = (int) dpToPx(getContext(), 1);
    /**
     * stop() writes this flag and every animator tick reads it; volatile makes the write visible
     * even if they run on different threads.
     */
    volatile boolean stopped = false;

    int lineColor = 0xffffffff;
    /**
     * ARGB white with alpha 0xa6 (166 of 255, about 65% opaque).
     */
    int backColor = 0xa6FFFFFF;

    float amplitude = 0; // 振幅
    float targetAmplitude = 0; // 目标振幅
    float phaseStep = 5;

    public MusicWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public static float dpToPx(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    public static float scaleByFactor(float n) {
        float factor = 1.2f;
        return n * factor;
    }

    private void drawWave(Canvas canvas, Path wavePath, Paint linePaint) {
        wavePath.reset();
        // The path starts two periods left of x = 0 and shifts right by phase. Each loop pass adds
        // a crest and a trough, each wavePeriod wide. With wavePeriod equal to width w, the loop
        // runs for i = 0 and i = w and covers 4w, from -2w + phase to 2w + phase, so the screen
        // stays covered while phase is below 2w.
        float startX = -2 * wavePeriod;
        startX = startX + phase;
        // 将波浪尖移动到画布左侧之外
        wavePath.moveTo(startX, getHeight() - centerY);
        for (int i = 0; i < getWidth() + wavePeriod; i += wavePeriod) {
            // The control point sits amplitude above the line (y grows downward). A quadratic
            // curve reaches half its control offset, so the visible crest height is amplitude / 2.
            wavePath.rQuadTo(wavePeriod / 2, -amplitude, wavePeriod, 0);
            wavePath.rQuadTo(wavePeriod / 2, amplitude, wavePeriod, 0);
        }
        canvas.drawPath(wavePath, linePaint);
    }


    private void drawBackWave(Canvas canvas, Path wavePath, Paint linePaint) {
        float amplitude = 0; // 振幅
        float offset = 0;// 偏移量
        float startX = -2 * wavePeriod;
        startX = startX + phase;
        // The back wave is shifted 145 * 1.2 = 174 px further left and uses 20/25 of the front
        // amplitude; this local variable shadows the field.
        offset = offset + scaleByFactor(145);
        amplitude = this.amplitude * 20f / 25f;
        wavePath.reset();
        // 将波浪尖移动到画布左侧之外
        wavePath.moveTo(startX - offset, getHeight() - centerY);
        for (int i = 0; i < getWidth() + wavePeriod; i += wavePeriod) {
            wavePath.rQuadTo(wavePeriod / 2, -amplitude, wavePeriod, 0);
            wavePath.rQuadTo(wavePeriod / 2, amplitude, wavePeriod, 0);
        }
        canvas.drawPath(wavePath, linePaint);
    }

    private void initPaints() {
        // 初始化画笔
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE); // 空心
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(strokeWidth);

        // 初始化后波浪画笔
        backPaint = new Paint();
        backPaint.setStyle(Paint.Style.STROKE); // 空心
        backPaint.setColor(backColor);
        backPaint.setStrokeWidth(strokeWidth);
        wavePath = new Path();
        backWavePath = new Path();
    }

    public void start() {
        stopped = false;
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(10000); // 动画时长10秒
        // The animated value is never read. The infinite repeat only keeps ticks coming, about one
        // per frame, and the 10 s duration has no visible effect.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (stopped) {
                    // Once stop() has set the flag, the animator cancels itself from inside its
                    // own tick.
                    animator.cancel();
                    return;
                }
                // 振幅逐步逼近目标值
                if (targetAmplitude > amplitude)
                    amplitude += smoothStep;
                else if (amplitude > smoothStep) amplitude -= smoothStep;
                else amplitude = 0;
                // phasebase is (int) 10.8 = 10 and phaseversion is 2.4 / 60 = 0.04, so the step is
                // 10 + 0.04 * amplitude. At amplitude 50 the wave moves 12 px per tick; since
                // phase is an int, fractional parts are dropped.
                int phasebase = (int) scaleByFactor(9);
                float phaseversion = scaleByFactor(2) / scaleByFactor(50);
                phaseStep = phasebase + phaseversion * amplitude;
                phase += phaseStep;
                // The wrap happens once phase reaches 2 * wavePeriod, which is one full
                // crest-plus-trough. The shape repeats at that distance, so resetting to 0 draws
                // the same picture.
                if (phase + (-2 * wavePeriod) >= 0) phase = 0; // 相位归零，循环滚动
                // postInvalidate requests the redraw through the UI thread's queue.
                postInvalidate();
            }
        });
        animator.start();
    }

    public void stop() {
        stopped = true;
        // Zeroing amplitude flattens the next draw at once. targetAmplitude is kept, so a later
        // start() eases back up to it.
        amplitude = 0; // 振幅
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制主波浪
        drawWave(canvas, wavePath, linePaint);
        // 在后面绘制轮廓波浪
        drawBackWave(canvas, backWavePath, backPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // One wavePeriod spans the full width, so each crest or trough is as wide as the view.
        wavePeriod = w;
        centerY = h / 2f;
    }

    public void setTargetWaveHeight(float waveHeight) {
        // Measured in pixels of control offset; the drawn crest reaches half this value, and
        // amplitude approaches it by 1.2 px per tick.
        this.targetAmplitude = waveHeight;
    }

}
