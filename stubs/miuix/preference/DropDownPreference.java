// Stand-in for the vendor's miuix UI library: a preference choosing one value from a drop-down
// list, on androidx DropDownPreference (entries, entry values, value).
package miuix.preference;

import android.content.Context;
import android.util.AttributeSet;

public class DropDownPreference extends androidx.preference.DropDownPreference {

    public DropDownPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DropDownPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DropDownPreference(Context context) {
        super(context);
    }
}
