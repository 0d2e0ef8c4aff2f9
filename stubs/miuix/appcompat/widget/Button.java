// Stand-in for the vendor's miuix UI library: miuix.appcompat.widget.Button, the library's button
// (the buttons of BottomButtonBar); the framework Button does the work.
package miuix.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Button extends android.widget.Button {
    public Button(Context context) {
        super(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Button(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
