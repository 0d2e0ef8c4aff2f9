/*
 * A ScreenView whose shouldDelayChildPressedState returns false, so the framework shows children's
 * pressed state at once instead of first waiting to tell a tap from a scroll.
 */
package com.miui.torrera.playervolume;

import android.content.Context;
import android.util.AttributeSet;

public class PlayerVolumeScreenView extends ScreenView {
    public PlayerVolumeScreenView(Context context) {
        this(context, null);
    }

    public PlayerVolumeScreenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerVolumeScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}
