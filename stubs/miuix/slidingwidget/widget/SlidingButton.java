// Stand-in for the vendor's miuix UI library: a sliding on/off switch, on androidx SwitchCompat.
// Its perform listener hears only the changes the user makes (tap, drag, accessibility click),
// not setChecked calls from code.
package miuix.slidingwidget.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

/**
 * Calls the perform listener only for a state change setChecked makes inside onTouchEvent or
 * performClick, which set userAction and restore its outer value afterwards.
 */
public class SlidingButton extends SwitchCompat {

    private CompoundButton.OnCheckedChangeListener performListener;
    private boolean userAction;

    public SlidingButton(Context context) {
        super(context);
    }

    public SlidingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPerformCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        performListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean outer = userAction;
        userAction = true;
        try {
            return super.onTouchEvent(event);
        } finally {
            userAction = outer;
        }
    }

    @Override
    public boolean performClick() {
        boolean outer = userAction;
        userAction = true;
        try {
            return super.performClick();
        } finally {
            userAction = outer;
        }
    }

    @Override
    public void setChecked(boolean checked) {
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        if (changed && userAction && performListener != null) {
            performListener.onCheckedChanged(this, checked);
        }
    }
}
