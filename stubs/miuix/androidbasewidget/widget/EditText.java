// Stand-in for the vendor's miuix UI library: the framework EditText under the vendor's name.
package miuix.androidbasewidget.widget;

import android.content.Context;
import android.util.AttributeSet;

public class EditText extends android.widget.EditText {

    public EditText(Context context) {
        super(context);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
