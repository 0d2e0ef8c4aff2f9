/*
 * Frame layout that, once inflated, reads preferenceUiMode and preferenceCategoryBackground from
 * the theme and sets the background from the second unless the mode rules it out.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import device.SdkLevel;

import com.miui.torrera.R;

public class PreferenceCategoryLayout extends FrameLayout {
    public PreferenceCategoryLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int[] themeResAttr = new int[]{
                R.attr.preferenceUiMode,
                R.attr.preferenceCategoryBackground
        };
        TypedArray typedArray = getContext().obtainStyledAttributes(themeResAttr);
        // Indices follow the order of themeResAttr, with the mode defaulting to 1. For example,
        // uiMode 1 with SdkLevel.getLevel() at 1 gets the background, while at level 2 it does
        // not.
        int uiMode = typedArray.getInt(0, 1);
        // The themed background is only applied outside the UI modes that draw their own
        if (uiMode != 2 && !(SdkLevel.getLevel() > 1 && uiMode == 1)) {
            setBackground(typedArray.getDrawable(1));
        }
        typedArray.recycle();
    }
}
