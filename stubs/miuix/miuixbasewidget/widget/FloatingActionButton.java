// Stand-in for the vendor's miuix UI library: a floating action button, on ImageButton.
package miuix.miuixbasewidget.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The vendor's glass background is a device effect this button does not draw. */
    public boolean isGlassEffectEnabled() {
        return false;
    }
}
