/*
 * Draws a chart of hearing-test curves: dashed horizontal rows labelled in dB, vertical frequency
 * lines with labels below, and one coloured polyline for each added curve. onDraw draws the grid
 * first and then the curves. The curves are clipped to a rectangle whose right edge grows with
 * animProgress, so a 500 ms animation started once after construction reveals them from left to
 * right. The plot height is the view height minus padding, a 35 dp bottom band and a 17 dp top
 * band, and both passes compute it the same way. Each sample's x comes from a logarithmic position
 * table built once in initPaints.
 */
package com.miui.torrera.soundid.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

import com.miui.torrera.R;

import java.util.ArrayList;
import java.util.List;

import app.sound2.SoundEffectNameIds;

import app.audio.AudioUtils;

public class EarScanCurveTableView extends View {
    /**
     * Holds 512 slots, but initPaints fills only the first 217. drawCurves divides every entry by
     * entry 216, so sample 0 lands at the plot's left edge and sample 216 lands at its full width.
     */
    private float[] logFreqPositions;
    private Paint gridPaint;
    private Paint textPaint;
    private Paint curvePaint;
    /**
     * Runs from 0 to 1, driven by startAnimation, and scales the right edge of the curve clip. It
     * stays 0 until the first animation tick, and at 0 the clip is empty, so no curve shows.
     */
    protected float animProgress;
    private int rightMargin;
    private int topPadding;
    private int dbSpacing;
    private int freqSpacing;
    private int plotWidth;
    /**
     * A raw List of CurveData; drawCurves casts each element back.
     */
    private List curves;
    private int bottomPadding;
    /**
     * Rows are drawn from the bottom up, so index 0 (-30) is the lowest line. This matches the
     * MAX_DB/MIN_DB mapping in drawCurves, where +30 sits at the top.
     */
    private float[] gridDb = new float[]{-30, -15, 0, 15, 30};
    private Context context;

    /**
     * Holds one curve's stroke colour and its samples. drawCurves reads values[0] unconditionally,
     * so a curve needs at least one sample.
     */
    public static class CurveData {
        int color;
        float[] values; // dB值

        public CurveData(int argColor, float[] argValues) {
            this.color = argColor;
            this.values = argValues;
        }
    }

    public EarScanCurveTableView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    private int dpToPx(float dp) {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    private void drawGrid(Canvas canvas) {
        Point gridstart = new Point();
        Point gridend = new Point();
        int yGridSize = gridDb.length; // Y轴每格间距
        // gridDb starts with the five rows and is reassigned in addCurve. The
        // plot height is split into length - 1 gaps, which gives four gaps for the five rows.
        dbSpacing = (getHeight() - getPaddingTop() - getPaddingBottom() - bottomPadding - topPadding) / (yGridSize - 1);
        for (int i = 0; i < yGridSize; i++) {
            gridstart.x = getPaddingLeft();
            // Row i sits dbSpacing * i above the bottom of the plot area. With a 400 px plot and
            // four gaps, the rows fall 100 px apart.
            gridstart.y = getHeight() - getPaddingBottom() - bottomPadding - (dbSpacing * i);
            gridend.x = getWidth() - getPaddingRight() - rightMargin;
            gridend.y = gridstart.y;
            String dbStr = (gridDb[i] >= 0 ? "+" : "") + (int) gridDb[i] + "dB"; // 显示带符号的dB值
            Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
            int bottom = metrics.bottom;
            int top = metrics.top;
            int center = (bottom - top) / 2;
            // Offsets the text baseline so the label sits roughly centred on its row. For example,
            // with top -30 and bottom 8, center is 19 and (19 + 8) / 2 is 13 in integer division,
            // so the text drops 13 px below the line.
            float baseLine = (center + bottom) / 2;
            float posY = gridstart.y + baseLine;
            // The label's x is the width minus paddingLeft minus the text width. This right-aligns
            // every dB label at the same distance from the right edge, inside the rightMargin
            // band.
            canvas.drawText(dbStr, getWidth() - (getPaddingLeft() + textPaint.measureText(dbStr)), posY, textPaint);
            canvas.drawLine(gridstart.x, gridstart.y, gridend.x, gridend.y, gridPaint);
        }
        // X轴每格间距
        int xGridSize = SoundEffectNameIds.labelIds.length;
        String[] xAxis = new String[]{"30Hz", "200Hz", "3000Hz"};
        // Splits the plot width into one column per entry of SoundEffectNameIds.labelIds. Each
        // vertical line below sits at a multiple of freqSpacing from the left padding.
        freqSpacing = (getWidth() - getPaddingLeft() - getPaddingRight() - rightMargin) / xGridSize;
        for (int i = 0; i < xGridSize; i++) {
            gridstart.x = getPaddingLeft() + (freqSpacing * i);
            gridstart.y = getPaddingTop() + topPadding;
            gridend.x = gridstart.x;
            gridend.y = getHeight() - bottomPadding - getPaddingBottom();
            String xStr = xAxis[i];
            Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
            int bottom = metrics.bottom;
            int top = metrics.top;
            int center = (bottom - top) / 2;
            float baseLine = (center + bottom) / 2;
            // Places the frequency label vertically in the middle of the 35 dp bottom band, using
            // the same baseline offset as the dB labels.
            float posY = getHeight() - getPaddingBottom() - bottomPadding / 2 + baseLine;
            canvas.drawText(xStr, gridstart.x, posY, textPaint);
            // Column 0 is the plot's left edge, so it gets only a label and no vertical line.
            if (i > 0) {
                canvas.drawLine(gridstart.x, gridstart.y, gridend.x, gridend.y, gridPaint);
            }
        }
    }

    private void drawCurves(Canvas canvas) {
        // The clip is left unrestored, which is why onDraw runs it after drawGrid. Its right edge
        // is (width - paddingRight) * animProgress, so at 0.5 on a 1000 px view with 20 px right
        // padding, curves show up to x = 490.
        canvas.clipRect(new RectF(getPaddingLeft(), getPaddingTop() + topPadding, (getWidth() - getPaddingRight()) * animProgress, getHeight() - getPaddingBottom() - bottomPadding));
        final float MIN_DB = -30.0f;
        final float MAX_DB = 30.0f;
        final float DB_RANGE = MAX_DB - MIN_DB;

        float plotHeight = getHeight() - getPaddingTop() - getPaddingBottom() - bottomPadding - topPadding;
        for (Object obj : this.curves) {
            EarScanCurveTableView.CurveData curve = (EarScanCurveTableView.CurveData) obj;
            curvePaint.setStyle(Paint.Style.STROKE);
            curvePaint.setAntiAlias(true);
            curvePaint.setStrokeWidth(4);
            curvePaint.setColor(curve.color);
            plotWidth = getWidth() - getPaddingLeft() - getPaddingRight() - rightMargin;
            Path path = new Path();
            // Maps dB to y as (30 - v) / 60 of the plot height below its top. With plotHeight 400,
            // v = 15 lands 100 px down, v = 0 lands 200 px down, and values beyond ±30 fall
            // outside the clip.
            path.moveTo(getPaddingLeft() + plotWidth * logFreqPositions[0] / logFreqPositions[216], getPaddingTop() + (MAX_DB - curve.values[0]) / DB_RANGE * plotHeight + topPadding);
            for (int i = 1; i < curve.values.length; i++) {
                path.lineTo(getPaddingLeft() + plotWidth * logFreqPositions[i] / logFreqPositions[216], getPaddingTop() + (MAX_DB - curve.values[i]) / DB_RANGE * plotHeight + topPadding);
            }
            canvas.drawPath(path, curvePaint);
        }
    }

    private void initPaints() {
        curves = new ArrayList();
        // The bottom band and the right margin share one 35 dp size; they reserve room for the
        // axis labels.
        bottomPadding = rightMargin = dpToPx(35);
        topPadding = dpToPx(17);
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        gridPaint.setColor(getResources().getColor(R.color.sound_id_curve_line_color));
        gridPaint.setStrokeWidth(2);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        textPaint.setColor(getResources().getColor(R.color.ear_scan_curve_xy_text_color));
        // Text in sp already grows with the system font scale, so when AudioUtils reports a large
        // scale, the smaller 6 sp base is used instead of 10 sp.
        boolean islargeFont = AudioUtils.isLargeFontScale(context);
        if (islargeFont) {
            textPaint.setTextSize(spToPx(6));
        } else {
            textPaint.setTextSize(spToPx(10)); // 10sp
        }

        curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // Rounds each joint of the sample-to-sample polyline with a 200 px corner radius, which
        // smooths the straight segments into a curve.
        curvePaint.setPathEffect(new CornerPathEffect(200));
        logFreqPositions = new float[512];
        float[] freqs = new float[217];
        for (int i = 0; i < 217; i++) {
            freqs[i] = (float) Math.log((i + 1) / 128f * 11000);
        }
        float minLog = freqs[0];
        float maxLog = freqs[216];
        float logRange = maxLog - minLog;
        for (int i = 0; i < 217; i++) {
            // freqs[i] - minLog is ln(i + 1), and the divide and multiply by logRange cancel, so
            // entry i works out to ln(i + 1). Entry 216 is ln 217 ≈ 5.38, which puts sample 15 at
            // ln 16 / ln 217 ≈ 0.52 of the plot width.
            logFreqPositions[i] = (freqs[i] - minLog) / logRange * logRange;
        }
    }

    private int spToPx(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    public void addCurve(int color, float[] values) {
        this.curves.add(new EarScanCurveTableView.CurveData(color, values));
        this.gridDb = new float[]{-30, -15, 0, 15, 30};
        invalidate();
    }

    public void clearCurves() {
        // Empties the list without invalidating, so the removed curves stay on screen until the
        // next draw, such as the one addCurve requests.
        this.curves.clear();
    }

    public EarScanCurveTableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initPaints();
        // post queues startAnimation on the view's message queue, so the animation begins after
        // construction finishes rather than inside it.
        post(new Runnable() {
            @Override
            public void run() {
                startAnimation();
            }
        });
    }

    public void startAnimation() {
        // Creates a new animator on every call, running from 0 to 1 over 500 ms. No reference is
        // kept, so it cannot be cancelled from this class.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: drawCurves leaves the canvas clipped, so the grid must be drawn before
        // it.
        this.drawGrid(canvas);
        this.drawCurves(canvas);
    }
}
