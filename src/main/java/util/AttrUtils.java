package util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Reads values of theme attributes from a context's theme.
 */
public abstract class AttrUtils {

    /**
     * The attribute's int value in the theme, or defValue when the theme does not set it.
     */
    public static int resolveInt(Context context, int attr, int defValue) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT) {
            return value.data;
        }
        return defValue;
    }

    /**
     * The attribute's boolean value in the theme, or defValue when the theme does not set it.
     */
    public static boolean resolveBoolean(Context context, int attr, boolean defValue) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return defValue;
    }

    /**
     * The attribute's dimension in pixels, or 0 when the theme does not set it.
     */
    public static int resolveDimensionPixelSize(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_DIMENSION) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * The attribute's drawable in the theme (a color gives a ColorDrawable), or null when the theme
     * does not set it.
     */
    public static Drawable resolveDrawable(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getDrawable(0);
        } finally {
            a.recycle();
        }
    }
}
