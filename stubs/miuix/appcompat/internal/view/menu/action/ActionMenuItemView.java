// Stand-in for the vendor's miuix UI library: the view of one action-menu item (icon and title in
// a row), a LinearLayout.
package miuix.appcompat.internal.view.menu.action;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ActionMenuItemView extends LinearLayout {
    public ActionMenuItemView(Context context) {
        super(context);
    }

    public ActionMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
