/*
 * Frame layout that decides at each touch-down who gets the gesture. When touch is disabled it
 * takes the gesture from its children and lets parents intercept; otherwise it asks parents not to
 * intercept, so scrolling containers don't take over bar drags.
 */
package com.miui.torrera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GeqViewLayout extends FrameLayout {
    private boolean touchEnabled = true;

    public GeqViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (!touchEnabled) {
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            }
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(ev);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    public void setGeqViewTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }
}
