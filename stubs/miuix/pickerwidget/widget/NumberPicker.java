// Stand-in for the vendor's miuix UI library: the framework NumberPicker, with a label shown
// after each value.
package miuix.pickerwidget.widget;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows label after each value ("5 min"); null or empty shows the bare values. */
    public void setLabel(final String label) {
        if (label == null || label.isEmpty()) {
            setFormatter(null);
        } else {
            setFormatter(value -> value + " " + label);
        }
        invalidate();
    }
}
