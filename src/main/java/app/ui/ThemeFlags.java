/*
 * Reads a bitmask from the themeFlags attribute, returning 0 for a null context; hasThemeFlag is
 * true when any bit of flag is set.
 */
package app.ui;

import android.content.Context;

import com.miui.torrera.R;

import util.AttrUtils;

public abstract class ThemeFlags {

    public static int getThemeFlags(Context context) {
        if (context != null) {
            return AttrUtils.resolveInt(context, R.attr.themeFlags, 0);
        }
        return 0;
    }

    public static boolean hasThemeFlag(Context context, int flag) {
        return (getThemeFlags(context) & flag) != 0;
    }
}
