/*
 * Draws six band values as a smooth filled curve, with flat extensions to both edges and an
 * optional dashed zero line. Values reach the view through setEffectData, which copies them into
 * displayValues and schedules a redraw. On every pass, onDraw turns those values into point
 * coordinates for the current size. animateToEffect grows all bands from zero to new targets,
 * while animateBandChange moves a single band from its previous value. Both share one animator,
 * targetValues and animValues, and starting either cancels a running one.
 */
package com.miui.torrera.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.miui.torrera.R;

public class EffectCurveView extends View {

    private int viewWidth;
    private int viewHeight;

    private Paint linePaint;
    private Paint fillPaint;
    private Paint gridPaint;

    private LinearGradient gradient;

    private int fillStartColor;
    private int fillEndColor;
    private final int lineColor;
    private boolean showGrid = false;

    /** 控制点 X 列表 */
    private float[] barX = {0f, 0, 0, 0, 0, 0};
    /** 控制点 Y 列表 */
    private float[] barY = {0f, 0, 0, 0, 0, 0};
    /** 实际显示的值列表 */
    private float[] displayValues = {0f, 0, 0, 0, 0, 0};

    private ValueAnimator animator;
    /** 动画目标值 */
    float[] targetValues = new float[6];

    /**
     * This is the band-animation state. currentValue remembers the last changed band's target, so
     * the next band change starts from it unless initializing is true.
     */
    int currentValue;
    int previousValue;
    int animIndex;
    float[] animValues = new float[6];

    // 路径绘制工具
    private Path fillPath = new Path();
    private Path strokePath = new Path();
    private PathMeasure pathMeasure = new PathMeasure();

    public EffectCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EffectCurveView);
            // Each colour falls back to the same default when its attribute is missing. The final
            // lineColor is assigned in both branches.
            lineColor = ta.getColor(R.styleable.EffectCurveView_curveLineColor, 0xFFFFAE00);
            fillStartColor = ta.getColor(R.styleable.EffectCurveView_curveFillStartColor, 0xFFFFAE00);
            fillEndColor = ta.getColor(R.styleable.EffectCurveView_curveFillEndColor, 0xFFFFAE00);
            showGrid = ta.getBoolean(R.styleable.EffectCurveView_curveShowGrid, false);
            ta.recycle();
        } else {
            lineColor = 0xFFFFAE00;
            fillStartColor = lineColor;
            fillEndColor = lineColor;
        }

        linePaint = new Paint();
        linePaint.setColor(lineColor);
        // The line is 10 pixels wide and not scaled by density. The grid stroke below is one dp,
        // rounded to whole pixels.
        linePaint.setStrokeWidth(10f);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);

        gridPaint = new Paint();
        gridPaint.setColor(lineColor);
        gridPaint.setStrokeWidth(Math.round(context.getResources().getDisplayMetrics().density));
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * 计算每个频段控制点的 X 坐标。
     */
    private void computeBarX() {
        // Places the six points at 1, 4, 7, 10, 13 and 16 seventeenths of the width, with the
        // integer division done first. For width 340 the step is 20, giving x = 20, 80, 140, 200,
        // 260, 320 and one step of margin on each side.
        int numberEven = 1;
        for (int i = 0; i < barX.length; i++) {
            barX[i] = (viewWidth / 17) * numberEven;
            numberEven = numberEven + 3;
        }
    }

    /**
     * 计算每个频段控制点的 Y 坐标。
     */
    private void computeBarY() {
        // The zero line sits at 11/10 of a third of the height, and each value unit lifts a point
        // by an eighth of that third. For height 300, unit is 100 and zero is at y 110; value 8
        // maps to y 10 and value -8 to y 210.
        int unit = viewHeight / 3;
        int positiveHeight = unit * 11 / 10;

        for (int i = 0; i < barY.length; i++) {
            barY[i] = positiveHeight - displayValues[i] * 0.125f * unit;
        }
    }

    /**
     * 使用三次贝塞尔曲线绘制单个频段平滑过渡区域。
     */
    private void drawSegment(float startX, float startY, float endX, float endY, Canvas canvas) {
        // Both control points share the middle x, so the curve leaves and enters each point
        // horizontally and neighbouring segments join smoothly.
        float controlX = (startX + endX) / 2;

        fillPath.reset();
        strokePath.reset();

        // fillPath takes the curve and is then closed down to the bottom of the view, so it fills
        // the area under the curve. strokePath holds only the curve and draws the line.
        fillPath.moveTo(startX, startY);
        fillPath.cubicTo(controlX, startY, controlX, endY, endX, endY);

        strokePath.moveTo(startX, startY);
        strokePath.cubicTo(controlX, startY, controlX, endY, endX, endY);

        // 补齐底部区域
        fillPath.lineTo(endX, getHeight());
        fillPath.lineTo(startX, getHeight());
        fillPath.close();

        canvas.drawPath(fillPath, fillPaint);
        canvas.drawPath(strokePath, linePaint);
    }

    /**
     * 绘制零值基准虚线。
     */
    private void drawGrid(Canvas canvas) {
        // Uses the same zero-line formula as computeBarY, so the dashes line up with value 0. Each
        // dash is 9.6 pixels drawn and 4.8 pixels skipped.
        int unit = getHeight() / 3;
        int positiveHeight = unit * 11 / 10;
        DashPathEffect effect = new DashPathEffect(new float[]{9.6f, 4.8f}, 0);
        gridPaint.setPathEffect(effect);

        // fillPath is reused here as scratch space; drawSegment resets it before its own use.
        fillPath.reset();
        fillPath.moveTo(0, positiveHeight);
        fillPath.lineTo(getWidth(), positiveHeight);
        canvas.drawPath(fillPath, gridPaint);
    }

    /**
     * 对当前效果进行动画过渡。
     * 通过从零逐步插值到目标值实现。
     *
     * @param targetEffect 目标调音值
     */
    public void animateToEffect(int[] targetEffect) {
        // Cancelling also fires the old animation's end callback, which snaps to the old targets
        // before they are overwritten below.
        if (animator != null) {
            animator.cancel();
        }
        // targetEffect may hold at most six entries. If it holds fewer, the remaining targets keep
        // their values from an earlier call.
        for (int i = 0; i < targetEffect.length; i++) {
            targetValues[i] = targetEffect[i];
        }

        animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                for (int i = 0; i < targetValues.length; i++) {
                    // Every band scales up from zero on each call, not from the value currently
                    // shown. For example, at fraction 0.25 a target of 8 shows as 2.
                    animValues[i] = targetValues[i] * fraction;
                }
                setEffectData(animValues);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                // This also runs after a cancel, so an interrupted animation still lands on its
                // targets.
                setEffectData(targetValues);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
        animator.setDuration(1000);
        animator.start();
    }

    /**
     * 对单个频段变化进行动画过渡。
     *
     * @param targetValues 目标值列表
     * @param changeIndex 发生变化的频段索引
     * @param initializing 是否处于初始化模式
     */
    public void animateBandChange(int[] targetValues, int changeIndex, boolean initializing) {
        if (animator != null) {
            animator.cancel();
        }
        // Only the band at changeIndex moves; every other band jumps straight to its target. With
        // initializing the moving band starts from 0, and otherwise it starts from currentValue.
        previousValue = initializing ? 0 : currentValue;
        animIndex = changeIndex;
        currentValue = targetValues[changeIndex];

        for (int i = 0; i < targetValues.length; i++) {
            // The parameter shadows the field, hence this.targetValues. The array may hold at most
            // six values.
            this.targetValues[i] = targetValues[i];
            if (i == changeIndex) {
                animValues[i] = previousValue;
            } else {
                animValues[i] = targetValues[i];
            }
        }

        animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The band moves by linear interpolation; going from 2 to 6, fraction 0.5 gives 2
                // + 4 × 0.5 = 4.
                animValues[animIndex] = previousValue + (currentValue - previousValue) * (float) animation.getAnimatedValue();
                setEffectData(animValues);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                setEffectData(EffectCurveView.this.targetValues);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
        animator.setDuration(1000);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Size is read on every draw, so a resize is picked up without any other hook.
        viewWidth = getWidth();
        viewHeight = getHeight();
        computeBarX();
        computeBarY();

        // 绘制零值基准虚线
        if (showGrid) {
            drawGrid(canvas);
        }

        // The gradient runs from y 10 to the bottom and is rebuilt on each draw to follow the
        // current height.
        gradient = new LinearGradient(0f, 10f, 0f, viewHeight,
                fillStartColor, fillEndColor, Shader.TileMode.CLAMP);
        fillPaint.setShader(gradient);

        // 绘制 5 段平滑过渡曲线
        for (int i = 0; i < barX.length - 1; i++) {
            // Five segments join the six points.
            drawSegment(barX[i], barY[i], barX[i + 1], barY[i + 1], canvas);
        }

        // 绘制左端延伸区域
        strokePath.reset();
        // The area left of the first point is filled as a rectangle at that point's height, with a
        // flat line on top. The right side below mirrors this from the last point to the full
        // width.
        strokePath.moveTo(0, barY[0]);
        strokePath.lineTo(barX[0], barY[0]);
        strokePath.lineTo(barX[0], viewHeight);
        strokePath.lineTo(0, viewHeight);
        strokePath.close();
        canvas.drawPath(strokePath, fillPaint);
        canvas.drawLine(0, barY[0], barX[0], barY[0], linePaint);

        // 绘制右端延伸区域
        strokePath.reset();
        strokePath.moveTo(barX[5], barY[5]);
        strokePath.lineTo(viewWidth, barY[5]);
        strokePath.lineTo(viewWidth, viewHeight);
        strokePath.lineTo(barX[5], viewHeight);
        strokePath.close();
        canvas.drawPath(strokePath, fillPaint);
        canvas.drawLine(barX[5], barY[5], viewWidth, barY[5], linePaint);
    }

    /**
     * 设置调音数据并触发视图重绘。
     *
     * @param barValues 各频段的值
     */
    protected void setEffectData(float[] barValues) {
        // Exactly six values are copied, so barValues needs at least six. postInvalidate lets
        // animator callbacks or any other thread request the redraw.
        for (int i = 0; i < 6; i++) {
            displayValues[i] = barValues[i];
        }
        postInvalidate();
    }
}
