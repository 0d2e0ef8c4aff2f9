/*
 * Draws a symmetric level meter of 14 levels. Level 0 is a single centre bar, and levels 1 to 13
 * are each drawn on both sides, giving 27 bars. While recording, a handler ticks every 90 ms. On
 * each tick the latest amplitude sets level 0, each further level decays from its inner neighbour,
 * and a redraw is posted. setCurVolumeAmplitude only stores the value. startRecord switches to the
 * active gradient and starts the ticks, and stopRecord ends them and restores the flat 7-pixel
 * levels.
 */
package com.miui.torrera.mihearingassist.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.miui.torrera.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class MiSpectrumView extends View {
    /**
     * The handler reads this flag on every tick, and once it is false no further tick is
     * scheduled.
     */
    public boolean recording = false;
    private Paint paint = new Paint();
    private LinearGradient gradient;
    private RectF barRect = new RectF();
    private RectF mirrorRect = new RectF();
    /**
     * Holds 14 entries after construction, because resetView refills it and updateLevels only sets
     * existing indexes. Index 0 is the centre bar.
     */
    private LinkedList<Integer> levels = new LinkedList<>();

    private AnimationHandler handler;
    private int startColor;
    private int endColor;
    private int amplitude = 0;
    private boolean amplitudeReceived = false;
    /**
     * Rest heights, all 7. The same value is the floor applied in updateLevels.
     */
    private final int[] defaultHeights = new int[14];
    private int initStartColor;
    private int initEndColor;


    public MiSpectrumView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        startColor = context.getResources().getColor(R.color.transmission_wave_color_start);
        endColor = context.getResources().getColor(R.color.transmission_wave_color_end);
        initStartColor = context.getResources().getColor(R.color.transmission_wave_init_color_start);
        initEndColor = context.getResources().getColor(R.color.transmission_wave_init_color_end);

        for (int i = 0; i < defaultHeights.length; i++) {
            defaultHeights[i] = 7;
        }
        resetView(levels, defaultHeights);
        handler = new AnimationHandler(this);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        gradient = new LinearGradient(0, getHeight() / 2,
                getWidth(), getHeight() / 2,
                initStartColor, initEndColor,
                Shader.TileMode.CLAMP);
        paint.setShader(gradient);
    }

    private void resetView(List<Integer> levels, int[] heights) {
        Log.i("MiSpectrumView", "resetView");
        amplitudeReceived = false;
        levels.clear();
        for (int height : heights) {
            levels.add(height);
        }
    }

    synchronized void updateLevels() {
        // Maps a 16-bit peak to a half-height of up to 120 px at 32768. For example, 16384 gives
        // 60.
        int firstLevel = (int) (amplitude / 32768d * 120d);
        // Level 0 never drops below the previous tick's level 1, so silence fades out instead of
        // vanishing. With level 1 at 42 and amplitude 0, level 0 stays at 42.
        if (firstLevel < levels.get(1)) {
            firstLevel = levels.get(1);
        }

        levels.set(0, firstLevel);
        for (int i = 1; i < 14; i++) {
            // Levels are computed outward from the new level 0, each from its freshly updated
            // inner neighbour. With level 0 at 100, level 1 is 70, level 2 is 59 and level 3 is
            // 50, and no level goes below 7.
            double decayCoefficient = i == 1 ? 0.7 : 0.85;
            int decayValue = (int) (levels.get(i - 1) * decayCoefficient);
            decayValue = decayValue < 7 ? 7 : decayValue;
            levels.set(i, decayValue);
        }
    }

    protected void scheduleMessage(int what, int delayMs) {
        // Removing pending messages of the same kind first leaves at most one queued per kind, so
        // repeated startRecord calls do not stack tick chains.
        handler.removeMessages(what);
        Message msg = handler.obtainMessage(what);
        handler.sendMessageDelayed(msg, delayMs);
    }

    public synchronized void startRecord() {
        Log.i("MiSpectrumView", "startRecord");
        // Built from the current size, the gradient spans x from 0 to half the width, and CLAMP
        // extends endColor beyond that point.
        gradient = new LinearGradient(0, getHeight() / 2f, getWidth() / 2f,
                getHeight() / 2f,
                startColor, endColor,
                Shader.TileMode.CLAMP);
        paint.setShader(gradient);
        recording = true;
        scheduleMessage(0, 0);
    }

    public synchronized void stopRecord() {
        Log.i("MiSpectrumView", "stopRecord");
        recording = false;
        // Levels reset at once and a redraw is posted. A tick that is already queued sees
        // recording as false and stops.
        resetView(levels, defaultHeights);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int midlineX = getWidth() / 2;
        int midlineY = getHeight() / 2;

        for (int i = 0; i < 14; i++) {
            // Bars are 14 px wide on a 44 px pitch. Bar i is centred 44*i px right of the midline
            // and mirrored to the left for i > 0, and its height is twice its level.
            barRect.left = midlineX - 7 + 44 * i;
            barRect.top = midlineY - levels.get(i);
            barRect.right = midlineX + 7 + 44 * i;
            barRect.bottom = midlineY + levels.get(i);
            canvas.drawRoundRect(barRect, 10, 10, paint);
            if (i != 0) {
                mirrorRect.left = midlineX - 7 - 44 * i;
                mirrorRect.top = midlineY - levels.get(i);
                mirrorRect.right = midlineX + 7 - 44 * i;
                mirrorRect.bottom = midlineY + levels.get(i);
                canvas.drawRoundRect(mirrorRect, 10, 10, paint);
            }
        }
    }

    public void setCurVolumeAmplitude(int amplitude) {
        // Only the first value after each reset is logged, because resetView clears the flag.
        if (!amplitudeReceived)
            Log.i("MiSpectrumView", "setCurVolumeAmplitude " + amplitude);
        amplitudeReceived = true;
        this.amplitude = amplitude;
    }

    private static class AnimationHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding a detached view alive.
         */
        private final WeakReference<MiSpectrumView> viewRef;

        public AnimationHandler(MiSpectrumView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            MiSpectrumView view = viewRef.get();
            if (view != null) {
                switch (msg.what) {
                    // Message 0 is the update tick. It schedules a redraw (message 1) and the next
                    // tick, both 90 ms later, and only while recording is true.
                    case 0:
                        if (view.recording) {
                            view.updateLevels();
                            view.scheduleMessage(1, 90);
                            view.scheduleMessage(0, 90);
                        }
                        break;
                    case 1:
                        view.postInvalidate();
                        break;
                    default:
                        break;
                }
            }
        }

    }
}
