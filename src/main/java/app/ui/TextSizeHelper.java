/*
 * Shrinks the text of the android.R.id.input TextView in a container to maxSp, applied in dp
 * units, only when both its current size and the default input size exceed that limit.
 */
package app.ui;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.miui.torrera.R;

public abstract class TextSizeHelper {

    public static void clampTextSize(Resources resources, View container, int maxSp) {
        if (container == null || resources == null) {
            return;
        }

        TextView valueView = container.findViewById(android.R.id.input);
        if (valueView == null) {
            return;
        }

        float defaultPx = resources.getDimensionPixelSize(R.dimen.input_text_size);
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Example: at density 3, a default of 60 px is 20, a current 63 px is 21 and maxSp 18 sets
        // 18 dp, which is 54 px.
        float defaultSp = defaultPx / metrics.density;
        float currentSp = valueView.getTextSize() / metrics.density;

        if (currentSp > (float) maxSp && defaultSp > (float) maxSp) {
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) maxSp);
        }
    }
}
