/*
 * Draws a level meter of rounded bars mirrored around the view's center and animates it from the
 * amplitude published in WirelessTransmissionActivity.AMPLITUDE. startRecord switches to the
 * active gradient and runs LineWaveTask on a pool thread. The task refreshes the bar heights every
 * 120 ms and asks for a redraw, until stopRecord clears mIsStart. The height list is shared by the
 * drawing code and the refresh code, which both synchronize on the view, so a draw never reads a
 * half-updated list.
 */
package com.miui.torrera.transaudioient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.miui.torrera.R;
import com.miui.torrera.transaudioient.WirelessTransmissionActivity;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpectrumView extends View {

    /**
     * Number of stored heights; index 0 is the center bar, and indices 1 to 13 are each drawn
     * twice, giving 27 bars.
     */
    private static final int ARRAY_NUM = 14;
    private static final int LINE_WIDTH = 14;
    /**
     * Bar centers are 2 × 22 = 44 px apart.
     */
    private static final int LINE_SPACE = 22;

    /**
     * Smallest half-height a bar can have.
     */
    private static final int WAVE_HEIGHT = 7;
    private static final int MAX_HALF_LINE_HEIGHT = 120;
    private static final int UPDATE_INTERVAL_TIME = 120;

    private static final double SCALE = 0.85;
    private static final double SCALE_FIRST = 0.7;
    /**
     * Full scale for a 16-bit peak; the amplitude is divided by this and multiplied by
     * MAX_HALF_LINE_HEIGHT.
     */
    private static final double MAX_AMPLITUDE = 32768.0;
    private Paint mPaint = new Paint();
    public boolean mIsStart = false;
    private ExecutorService mExecutorService = Executors.newCachedThreadPool();
    private Runnable mTask;
    private int mLineColorStart;
    private int mLineColorEnd;
    private int mLineInitColorStart;
    private int mLineInitColorEnd;

    private final int[] DEFAULT_WAVE_HEIGHT = new int[ARRAY_NUM];

    private RectF mRectRight = new RectF();
    private RectF mRectLeft = new RectF();

    private LinearGradient mLinearGradient;

    private LinkedList<Integer> mWaveList = new LinkedList<>();

    public SpectrumView(Context context) {
        super(context);
    }

    public SpectrumView(Context context, @Nullable AttributeSet attrs) {
        // Colors, default heights, the task and the paint are set up only in this constructor, the
        // one used when the view is inflated from layout XML.
        super(context, attrs);
        mLineColorStart = context.getResources().getColor(R.color.transmission_wave_color_start);
        mLineColorEnd = context.getResources().getColor(R.color.transmission_wave_color_end);
        mLineInitColorStart = context.getResources().getColor(R.color.transmission_wave_init_color_start);
        mLineInitColorEnd = context.getResources().getColor(R.color.transmission_wave_init_color_end);

        for (int i = 0; i < DEFAULT_WAVE_HEIGHT.length; i++) {
            DEFAULT_WAVE_HEIGHT[i] = WAVE_HEIGHT;
        }
        resetView(mWaveList, DEFAULT_WAVE_HEIGHT);
        mTask = new LineWaveTask();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mLinearGradient = new LinearGradient(0, getHeight() / 2, getWidth(), getHeight() / 2, mLineInitColorStart, mLineInitColorEnd, Shader.TileMode.CLAMP);
        mPaint.setShader(mLinearGradient);
    }

    public SpectrumView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;

        for (int i = 0; i < ARRAY_NUM; i++) {
            // Bar i on the right is centered at centerX + 44·i. With a width of 400 and i = 2 it
            // spans 200 − 7 + 88 = 281 to 295.
            mRectRight.left = (centerX - LINE_WIDTH / 2) + i * 2 * LINE_SPACE;
            // A stored value is a half-height, so the bar extends that far above and below the
            // center line.
            mRectRight.top = centerY - mWaveList.get(i);
            mRectRight.right = (centerX + LINE_WIDTH / 2) + i * 2 * LINE_SPACE;
            mRectRight.bottom = centerY + mWaveList.get(i);
            canvas.drawRoundRect(mRectRight, 10f, 10f, mPaint);

            // The center bar is drawn once; every other index is mirrored at centerX − 44·i.
            if (i != 0) {
                mRectLeft.left = (centerX - LINE_WIDTH / 2) - i * 2 * LINE_SPACE;
                mRectLeft.top = centerY - mWaveList.get(i);
                mRectLeft.right = (centerX + LINE_WIDTH / 2) - i * 2 * LINE_SPACE;
                mRectLeft.bottom = centerY + mWaveList.get(i);
                canvas.drawRoundRect(mRectLeft, 10f, 10f, mPaint);
            }
        }
    }

    /**
     * Replaces the list's contents with the array, so the list ends with the array's length, here
     * 14.
     */
    private void resetView(List<Integer> lists, int[] a) {
        lists.clear();
        for (int i : a) {
            lists.add(i);
        }
    }

    private synchronized void refreshElement() {
        // An amplitude of 16384 gives 16384 / 32768 × 120 = 60.
        int maxHeight = (int) (WirelessTransmissionActivity.AMPLITUDE / MAX_AMPLITUDE * MAX_HALF_LINE_HEIGHT);
        // The new head never drops below the old second value, so after a head of 100 the next
        // head is at least 70 and the bars fall back gradually.
        if (maxHeight < mWaveList.get(1)){
            maxHeight = mWaveList.get(1);
        }
        // Adding at the front and dropping the last entry keeps the size at ARRAY_NUM before the
        // positions are rebuilt.
        mWaveList.add(0, maxHeight);
        mWaveList.removeLast();
        // Positions 1 to 13 are rebuilt from the new head, 0.7 for the first step and 0.85 after
        // that. A head of 100 gives 70, 59, 50, and so on, floored at 7. The list keeps exactly
        // ARRAY_NUM entries.
        for (int i = 1; i < ARRAY_NUM; i++) {
            int num;
            if (i == 1) {
                num = (int) (mWaveList.get(i - 1) * SCALE_FIRST);
            } else {
                num = (int) (mWaveList.get(i - 1) * SCALE);
            }
            if (num < WAVE_HEIGHT) {
                num = WAVE_HEIGHT;
            }
            mWaveList.set(i, num);
        }
    }

    public synchronized void startRecord() {
        // The active gradient runs from the left edge to the horizontal center and uses the view's
        // size at the time of the call.
        mLinearGradient = new LinearGradient(0, getHeight() / 2, getWidth() / 2, getHeight() / 2, mLineColorStart, mLineColorEnd, Shader.TileMode.CLAMP);
        mPaint.setShader(mLinearGradient);
        mIsStart = true;
        // Each call submits the task again; each run of the task loops while mIsStart is true.
        mExecutorService.execute(mTask);
    }

    public synchronized void stopRecord() {
        mIsStart = false;
        // Heights and the gradient are not reset, so the final redraw shows the bars at their last
        // values.
        postInvalidate();
    }

    private class LineWaveTask implements Runnable {
        @Override
        public void run() {
            // Once stopRecord clears the flag, the loop ends after its current sleep and redraw.
            while (mIsStart) {
                refreshElement();
                try {
                    Thread.sleep(UPDATE_INTERVAL_TIME);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // postInvalidate is used because this runs off the UI thread; onDraw then runs on
                // the UI thread.
                SpectrumView.this.postInvalidate();
            }
        }
    }
}
