/*
 * Rotated seek bar that decides for each gesture whether the bar or its parent receives a drag,
 * and passes every touch through SeekBarTouchHelper before normal handling.
 */
package com.miui.torrera.playervolume;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.sound.RotatedSeekBar;
import app.sound.SeekBarTouchHelper;

public class MiuiVolumeSeekBar extends RotatedSeekBar {
    private SeekBarTouchHelper helper = new SeekBarTouchHelper(this, true);
    float downX = 0;
    float downY = 0;
    /**
     * Set once a move is kept by this bar, so later moves in the same gesture stay here even if
     * they turn horizontal.
     */
    boolean intercepting = false;

    public MiuiVolumeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Parent interception is blocked at touch-down so the first move can be judged
                // here.
                getParent().requestDisallowInterceptTouchEvent(true);
                intercepting = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // disallow is true when horizontal travel exceeds vertical. Moving 30 across and
                // 10 down gives 20, which is true. A tie, or a mostly vertical move, keeps the
                // gesture in the bar.
                boolean disallow = Math.abs(ev.getX() - downX) - Math.abs(ev.getY() - downY) > 0;
                // A horizontal drag not yet claimed by this bar goes back to the parent
                if (!disallow || intercepting) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    intercepting = true;
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    intercepting = false;
                    // Returning false skips super, so the bar never sees this move.
                    return false;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Exceptions from the helper are printed and swallowed, so the event still reaches
            // super.onTouchEvent.
            helper.applyOffset(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
