// Stand-in for the vendor's miuix UI library: the framework TimePicker, which also tells whether
// a finger is on it.
package miuix.pickerwidget.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TimePicker extends android.widget.TimePicker {

    private boolean touching;

    public TimePicker(Context context) {
        super(context);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** True from a touch down on the picker until the finger is lifted. */
    public boolean isTouching() {
        return touching;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
        }
        return super.dispatchTouchEvent(event);
    }
}
