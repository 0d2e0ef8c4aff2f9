/*
 * Focusable layout that turns key and touch input into calls on a TimeoutListener. Volume keys
 * adjust the music stream and report the change. Releasing back or home, and touches that end or
 * land outside, close the view, and any other touch refreshes the timeout. The listener must be
 * set before any input arrives, because every handled path calls it directly.
 */
package com.miui.torrera.playervolume;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MediaVolumePageView extends LinearLayout implements KeyEvent.Callback {
    private MediaVolumeController.TimeoutListener mediaVolumeListener;
    public MediaVolumePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i("mMiuiPageView", "dispatchKeyEvent:  " + event.getKeyCode() + event.getAction());
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP: {
                // Only ACTION_DOWN adjusts the volume, so a held key repeats through repeated down
                // events. The up event is still consumed.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    int direction = (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
                    mediaVolumeListener.onAdjustVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_FROM_KEY);
                    Log.i("mMiuiPageView", "dispatchKeyEvent: ");
                    mediaVolumeListener.onVolumeChanged();
                }
                return true;
            }
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME: {
                // The view is dismissed on release only. The down event is consumed too, so
                // nothing else handles the key.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    mediaVolumeListener.onViewTimeout();
                }
                return true;
            }
        }
        // Other keys return false without reaching the superclass dispatch, so child views never
        // receive key events.
        return false;
    }

    @Override
    public boolean isFocused() {
        // Reports focus in every case, whatever the actual focus state.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i("mMiuiPageView", "onTouchEvent: " + event.getAction());
        switch (event.getAction()) {
            // ACTION_OUTSIDE arrives only when the window watches outside touches, which both
            // parameter sets in VolumeUtil request.
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                mediaVolumeListener.onViewTimeout();
                break;
            default:
                mediaVolumeListener.onTimeoutRefresh();
                break;
        }
        return true;
    }


    public void setMediaVolumeListener(MediaVolumeController.TimeoutListener mediaVolumeListener) {
        this.mediaVolumeListener = mediaVolumeListener;
    }
}
