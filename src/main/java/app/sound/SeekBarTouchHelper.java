package app.sound;

import android.view.MotionEvent;
import android.widget.SeekBar;

import java.lang.reflect.InvocationTargetException;

/**
 * Shifts touch events on a SeekBar so that a drag moves the thumb relative to where it already
 * sits instead of jumping to the finger. On ACTION_DOWN, it measures how far the touch lies from
 * the thumb's current screen position. It then adds that distance to each event passed through
 * applyOffset, along one axis only.
 */
public class SeekBarTouchHelper {
    /**
     * Distance in pixels from the touch to the thumb along the active axis. It stays 0 until the
     * first ACTION_DOWN is seen.
     */
    private float mOffset;
    private SeekBar mSeekBar;
    private boolean mVertical;

    public SeekBarTouchHelper(SeekBar seekBar, boolean vertical) {
        this.mSeekBar = seekBar;
        this.mVertical = vertical;
    }

    private void updateOffset(MotionEvent event) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        int[] location = new int[2];
        this.mSeekBar.getLocationOnScreen(location);
        Class<?> seedBarClazz = this.mSeekBar.getClass();
        float ratio = (float) this.mSeekBar.getProgress() / this.mSeekBar.getMax();
        if (this.mVertical) {
            int height = (this.mSeekBar.getHeight() - this.mSeekBar.getPaddingTop()) - this.mSeekBar.getPaddingBottom();
            // Vertical progress grows upward, so the thumb sits (1 - ratio) of the track below the
            // top padding. For example, screen y 100, top padding 10, track 200 and progress 25 of
            // 100 put the thumb at 260. A touch at raw y 300 then gives an offset of -40.
            this.mOffset = (location[1] + this.mSeekBar.getPaddingTop() + ((1.0f - ratio) * height)) - event.getRawY();
            return;
        }
        int width = (this.mSeekBar.getWidth() - this.mSeekBar.getPaddingStart()) - this.mSeekBar.getPaddingEnd();
        // Layout direction is read through a reflective call, so lookup or invocation failures
        // surface as the declared reflection exceptions.
        if (((Boolean) seedBarClazz.getMethod("isLayoutRtl", new Class[0]).invoke(this.mSeekBar, new Object[0])).booleanValue()) {
            this.mOffset = (location[0] + this.mSeekBar.getWidth()) - this.mSeekBar.getPaddingEnd();
            this.mOffset -= ratio * width;
        } else {
            // In left-to-right layout, the thumb is measured from the start padding. For example,
            // screen x 50, start padding 20, track 300 and ratio 0.5 give 220, so a touch at raw x
            // 230 yields an offset of -10.
            this.mOffset = location[0] + this.mSeekBar.getPaddingStart();
            this.mOffset += ratio * width;
        }
        this.mOffset -= event.getRawX();
    }

    public void applyOffset(MotionEvent event) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The offset is computed once per gesture and reused for every later move event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            updateOffset(event);
        }
        event.offsetLocation(this.mVertical ? 0.0f : this.mOffset, this.mVertical ? this.mOffset : 0.0f);
    }
}
