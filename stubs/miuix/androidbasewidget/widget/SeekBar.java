// Stand-in for the vendor's miuix UI library: the framework SeekBar under the vendor's name.
package miuix.androidbasewidget.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SeekBar extends android.widget.SeekBar {

    public SeekBar(Context context) {
        super(context);
    }

    public SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
