// Stand-in for the vendor's miuix UI library: a checkable preference that behaves as a radio
// button (a click checks it; a click on a checked one does not uncheck it), on androidx
// CheckBoxPreference.
package miuix.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

public class RadioButtonPreference extends CheckBoxPreference {

    public RadioButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioButtonPreference(Context context) {
        super(context);
    }

    @Override
    protected void onClick() {
        if (isChecked()) {
            return;
        }
        super.onClick();
    }
}
