/*
 * Plots gain curves on a grid running from -12 dB to +12 dB, with eight points placed on a
 * logarithmic frequency axis. initialize sets the margins, paints and x positions. addCurve stores
 * a curve and builds the nine dB levels used for labels and grid lines. onDraw draws the labels,
 * then the curves clipped to a width scaled by animProgress, then the dashed grid. animateIn,
 * posted from the constructor, raises animProgress from 0 to 1 over 500 ms, revealing the curves
 * left to right.
 */
package com.miui.torrera.soundid.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

import com.miui.torrera.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.audio.AudioUtils;
import app.sound2.SoundIdResources;

public class CurveTableView extends View {
    /**
     * Pixel margins. rowHeight, columnWidth and plotWidth are recomputed on each draw from the
     * current view size.
     */
    private int leftMargin, topMargin, bottomMargin, rowHeight, columnWidth, plotWidth;
    private Paint gridPaint, labelPaint, curvePaint, fillPaint;
    private float[] gainLevels;
    /**
     * Eight x offsets proportional to the log of frequency. drawCurves uses each entry's ratio to
     * entry 7, so point i lands at leftMargin + plotWidth * pos[i] / pos[7].
     */
    private float[] logFreqPositions;
    private List<Curve> curves;
    private LinearGradient fillGradient;
    private Path fillPath = new Path();
    private Context context;
    /**
     * Fraction from 0 to 1 of the right edge used as the clip in drawCurves.
     */
    protected float animProgress;

    public CurveTableView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    /**
     * The pixel value is truncated to an int.
     */
    private int dipToPx(float dip) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
    }

    private void drawGridLines(Canvas canvas) {
        Point start = new Point();
        Point end = new Point();
        int length = this.gainLevels.length;
        // The plot height is split into length - 1 rows. With 9 levels, a 400 px height and
        // margins of 40 and 30, that gives 330 / 8 = 41 px, with i = 0 (-12 dB) at the bottom.
        rowHeight = (getHeight() - getPaddingTop() - getPaddingBottom() - bottomMargin - topMargin) / (length - 1);

        for (int i = 0; i < length; i++) {
            start.x = getPaddingLeft() + leftMargin;
            start.y = getHeight() - getPaddingBottom() - bottomMargin - rowHeight * i;
            end.x = getWidth() - getPaddingRight();
            end.y = start.y;
            canvas.drawLine(start.x, start.y, end.x, end.y, gridPaint);
        }
    }

    private void drawLabels(Canvas canvas) {
        float baseline;
        Point start = new Point();
        Point end = new Point();
        float labelWidth;
        String dbLabel;
        int i;
        int length = gainLevels.length;
        rowHeight = (getHeight() - getPaddingTop() - getPaddingBottom() - bottomMargin - topMargin) / (length - 1);
        for (i = 0; i < length; i++) {
            start.x = getPaddingLeft() + leftMargin;
            start.y = getHeight() - getPaddingBottom() - bottomMargin - rowHeight * i;
            end.x = getWidth() - getPaddingRight();
            end.y = start.y;
            // Non-negative levels get a "+", so 0 shows as "+0dB" and -12 as "-12dB".
            dbLabel = (gainLevels[i] >= 0 ? "+" : "") + (int) gainLevels[i] + "dB";
            labelWidth = labelPaint.measureText(dbLabel);
            Paint.FontMetricsInt fm = labelPaint.getFontMetricsInt();
            // The baseline is moved below the grid line by an amount derived from the font
            // metrics, so the text sits around the line.
            baseline = start.y + ((fm.bottom + (fm.bottom - fm.top) / 2) / 2);
            // Each label is centred horizontally within the left margin.
            canvas.drawText(dbLabel, getPaddingLeft() + leftMargin / 2 - labelWidth / 2, baseline, labelPaint);
        }
        String[] freqLabels;
        int[] unitNames;
        // Chinese-language locales read SoundIdResources.effectNameIds and others read
        // deviceNameIds. Only the first three ids are formatted, with 300, 1000 and 4000.
        if (Locale.getDefault().getLanguage().equals("zh")) {
            unitNames = SoundIdResources.effectNameIds;
        } else {
            unitNames = SoundIdResources.deviceNameIds;
        }
        i = unitNames.length;
        freqLabels = new String[]{
                context.getResources().getString(unitNames[0], 300),
                context.getResources().getString(unitNames[1], 1000),
                context.getResources().getString(unitNames[2], 4000)
        };
        // The number of columns is the length of the chosen id array.
        columnWidth = (getWidth() - getPaddingLeft() - getPaddingRight() - leftMargin) / i;
        for (int j = 0; j < i; j++) {
            start.x = getPaddingTop() + leftMargin + columnWidth * j;
            start.y = getPaddingTop() + topMargin;
            end.x = start.x;
            end.y = getHeight() - bottomMargin - getPaddingBottom();
            dbLabel = freqLabels[j];
            labelWidth = labelPaint.measureText(dbLabel);
            Paint.FontMetricsInt fm = labelPaint.getFontMetricsInt();
            baseline = getHeight() - getPaddingBottom() - bottomMargin / 2 + ((fm.bottom + (fm.bottom - fm.top) / 2) / 2);
            // Each label is shifted 50 dp right of its column start.
            canvas.drawText(dbLabel, start.x - labelWidth / 2 + dipToPx(50), baseline, labelPaint);
        }

    }

    private void drawCurves(Canvas canvas) {
        // The right edge of the clip scales with animProgress; for example, a width of 1000 at
        // progress 0.5 clips at 500. The clip is never restored, so the grid lines drawn
        // afterwards use it too.
        RectF rectF = new RectF(leftMargin, getPaddingTop() + topMargin, (getWidth() - getPaddingRight()) * animProgress, getHeight() - getPaddingBottom() - bottomMargin);
        canvas.clipRect(rectF);
        // Pixel height of the plot area, spanning 24 dB.
        float dbRange = getHeight() - getPaddingTop() - getPaddingBottom() - bottomMargin - topMargin;
        for (Curve curve : curves) {
            final int baseY = getHeight();
            fillPaint = new Paint();
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
            CornerPathEffect pathEffect = new CornerPathEffect(200);
            fillPaint.setPathEffect(pathEffect);
            // The fill shades vertically from the top of the plot down to dbRange.
            fillGradient = new LinearGradient(0, getPaddingTop() + topMargin, 0, dbRange, getResources().getColor(R.color.sound_id_shade_begin_blue), getResources().getColor(R.color.sound_id_shade_end_blue), Shader.TileMode.CLAMP);
            fillPaint.setShader(fillGradient);

            curvePaint.setStyle(Paint.Style.STROKE);
            curvePaint.setAntiAlias(true);
            curvePaint.setStrokeWidth(10);
            curvePaint.setColor(curve.color);
            plotWidth = getWidth() - getPaddingLeft() - getPaddingRight() - leftMargin;
            Path path = new Path();
            // Gain maps to y as (12 - gain) / 24 * dbRange below the plot top: +12 dB sits at the
            // top, 0 in the middle and -12 dB at the bottom. For example, 3 dB with dbRange 330
            // lands 123.75 px down.
            path.moveTo(leftMargin + plotWidth * logFreqPositions[0] / logFreqPositions[7], getPaddingTop() + (12.0f - curve.gains[0]) / 24.0f * dbRange + topMargin);
            fillPath.reset();
            fillPath.moveTo(leftMargin + plotWidth * logFreqPositions[0] / logFreqPositions[7], getPaddingTop() + (12.0f - curve.gains[0]) / 24.0f * dbRange + topMargin);//起点
            for (int i = 1; i < curve.gains.length; i++) {
                fillPath.lineTo(leftMargin + plotWidth * logFreqPositions[i] / logFreqPositions[7], getPaddingTop() + (12.0f - curve.gains[i]) / 24.0f * dbRange + topMargin);
                path.lineTo(leftMargin + plotWidth * logFreqPositions[i] / logFreqPositions[7], getPaddingTop() + (12.0f - curve.gains[i]) / 24.0f * dbRange + topMargin);
            }
            // The fill area is closed down to baseY, the full view height, so it reaches the
            // bottom edge of the view.
            fillPath.lineTo(leftMargin + plotWidth * logFreqPositions[curve.gains.length - 1] / logFreqPositions[7], baseY);
            fillPath.lineTo(leftMargin + plotWidth * logFreqPositions[0] / logFreqPositions[7], baseY);
            canvas.drawPath(path, curvePaint);
            canvas.drawPath(fillPath, fillPaint);
            // The area under the last segment is drawn again as a separate quad, so each curve
            // needs at least two gains and no more than eight.
            fillPath.reset();
            fillPath.moveTo(leftMargin + plotWidth * logFreqPositions[curve.gains.length - 1] / logFreqPositions[7], getPaddingTop() + (12.0f - curve.gains[curve.gains.length - 1]) / 24.0f * dbRange + topMargin);
            fillPath.lineTo(leftMargin + plotWidth * logFreqPositions[curve.gains.length - 2] / logFreqPositions[7], getPaddingTop() + (12.0f - curve.gains[curve.gains.length - 2]) / 24.0f * dbRange + topMargin);
            fillPath.lineTo(leftMargin + plotWidth * logFreqPositions[curve.gains.length - 2] / logFreqPositions[7], baseY);
            fillPath.lineTo(leftMargin + plotWidth * logFreqPositions[curve.gains.length - 1] / logFreqPositions[7], baseY);
            canvas.drawPath(fillPath, fillPaint);
        }
    }

    private void initialize() {
        curves = new ArrayList();
        bottomMargin = dipToPx(40);
        // The left margin reuses the 40 dp bottom margin.
        leftMargin = bottomMargin;
        topMargin = dipToPx(30);
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        gridPaint.setColor(getResources().getColor(R.color.sound_id_curve_line_color));
        gridPaint.setStrokeWidth(2);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        labelPaint.setColor(getResources().getColor(R.color.text_color_notice));
        if (AudioUtils.isLargeFontScale(context)) {
            // Labels use the smaller size, 6.5 sp, when the large font scale is on.
            labelPaint.setTextSize(spToPx(6.5f));
        } else {
            labelPaint.setTextSize(spToPx(8.5f));
        }
        curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        CornerPathEffect pathEffect = new CornerPathEffect(200);
        curvePaint.setPathEffect(pathEffect);
        logFreqPositions = new float[8];
        float[] frequencies = new float[8];
        int plotWidth = getWidth() - getPaddingLeft() - getPaddingRight() - leftMargin;
        for (int i = 0; i < 8; i++) {
            // (i + 1) / 128 * 48000 gives 375 * (i + 1) Hz, from 375 to 3000, and its natural log
            // is taken.
            frequencies[i] = (float) Math.log((i + 1) / 128.0f * 48000);
        }


        float minFreq = frequencies[0];
        float maxFreq = frequencies[7];
        float logRange = maxFreq - minFreq;
        for (int i = 0; i < 8; i++) {
            // Normalising cancels the 375 factor, so pos[i] = ln(i + 1) / ln 8 * plotWidth. Point
            // 1, for example, lands a third of the way across.
            logFreqPositions[i] = (frequencies[i] - minFreq) / logRange * plotWidth;
        }
    }


    private int spToPx(float sp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
    }

    public void addCurve(int color, float[] gains) {
        curves.add(new Curve(color, gains));
        gainLevels = new float[9];
        for (int i = 0; i < 9; i++) {
            // Levels run -12, -9 … +12 in 3 dB steps and are rebuilt on each addCurve.
            gainLevels[i] = i * 3 - 12;
        }
        invalidate();
    }

    /**
     * No invalidate is issued here, so the chart keeps its old curves on screen until something
     * else triggers a redraw.
     */
    public void clearCurves() {
        curves.clear();

    }

    /**
     * Each animator update stores the value and redraws, covering 0 to 1 over 500 ms.
     */
    public void animateIn() {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                animProgress = (Float) anim.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Labels are drawn before drawCurves sets its clip, so only the curves and grid are
        // revealed by the animation.
        drawLabels(canvas);
        drawCurves(canvas);
        drawGridLines(canvas);
    }

    public CurveTableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initialize();
        // Until the posted animateIn runs, animProgress is 0 and the curve clip has zero width.
        post(new Runnable() {
            @Override
            public void run() {
                animateIn();
            }
        });
    }

    /**
     * gains are dB values paired index by index with logFreqPositions; values outside ±12 fall
     * outside the plotted range.
     */
    public static class Curve {
        int color;
        float[] gains;

        public Curve(int color, float[] gains) {
            this.color = color;
            this.gains = gains;
        }
    }
}
