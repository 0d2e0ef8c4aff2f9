// Stand-in for the vendor's miuix UI library: miuix.view.TextSizeHelper. Sets a text size in dp,
// so the size stays as given whatever the user's font scale.
package miuix.view;

import android.util.TypedValue;
import android.widget.TextView;

public final class TextSizeHelper {
    private TextSizeHelper() {
    }

    public static void setTextSize(TextView textView, int sizeDp) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
    }
}
