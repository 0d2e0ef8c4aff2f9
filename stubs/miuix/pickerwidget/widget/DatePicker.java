// Stand-in for the vendor's miuix UI library: the framework DatePicker, with a date listener
// that also tells whether the user made the change.
package miuix.pickerwidget.widget;

import android.content.Context;
import android.util.AttributeSet;

public class DatePicker extends android.widget.DatePicker {

    private boolean settingDate;

    public DatePicker(Context context) {
        super(context);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the date and the listener of later changes. */
    public void init(int year, int month, int dayOfMonth, final OnDateChangedListener listener) {
        super.init(year, month, dayOfMonth, listener == null ? null
                : (view, y, m, d) -> listener.onDateChanged(this, y, m, d, !settingDate));
    }

    @Override
    public void updateDate(int year, int month, int dayOfMonth) {
        settingDate = true;
        try {
            super.updateDate(year, month, dayOfMonth);
        } finally {
            settingDate = false;
        }
    }

    public interface OnDateChangedListener {
        /** fromUser is false when the change came from updateDate. */
        void onDateChanged(DatePicker view, int year, int month, int dayOfMonth, boolean fromUser);
    }
}
