package com.miui.torrera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dolby.dax.DolbyAudioEffect;

import java.util.ArrayList;
import java.util.List;

/** Taps and band drags on the equaliser screens, as a finger would, and what Dolby holds. */
public final class Equalisers {
    private Equalisers() {
    }

    /** Clicks the view that shows this text (or is described so), or its clickable ancestor. */
    public static void tap(Activity activity, String text) {
        View view = find(activity, text);
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            throw new AssertionError("Nothing to tap for " + text);
        }
        view.performClick();
        idle(activity);
    }

    /** Drags band 0 of the screen's GEQ chart (224 px tall at mdpi) to height y and lifts there. */
    public static void dragFirstBand(Activity activity, float y) {
        View geq = activity.findViewById(R.id.geq_view);
        long t = SystemClock.uptimeMillis();
        geq.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        geq.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 0, y, 0));
        geq.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 0, y, 0));
        idle(activity);
    }

    /** The graphic-equalizer gains of the device's current Dolby profile. */
    public static int[] dolbyGains() {
        DolbyAudioEffect effect = new DolbyAudioEffect(0, 0);
        try {
            return effect.getGeqBandGains();
        } finally {
            effect.release();
        }
    }

    /** Runs posted work and lays the screen out again, so lists bind the rows just shown. */
    public static void idle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view whose text or content description is this text. */
    public static View find(Activity activity, String text) {
        List<View> found = new ArrayList<>();
        Screens.find(activity.getWindow().getDecorView(), text, found);
        return found.isEmpty() ? null : found.get(0);
    }
}
