// Stand-in for the vendor's miuix UI library: the framework ProgressBar under the vendor's name.
package miuix.androidbasewidget.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ProgressBar extends android.widget.ProgressBar {

    public ProgressBar(Context context) {
        super(context);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
