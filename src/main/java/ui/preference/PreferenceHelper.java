/*
 * Reports whether a preference supports a level: only a LayoutProvider whose getLayoutResId
 * returns 1 through 4 qualifies, and anything else returns false.
 */
package ui.preference;

import androidx.preference.Preference;

import preference.dialog.LayoutProvider;

public abstract class PreferenceHelper {
    public static boolean isSupportedLevel(Preference settingPreference) {
        if (!(settingPreference instanceof LayoutProvider)) {
            return false;
        }
        int layoutResId = ((LayoutProvider) settingPreference).getLayoutResId();
        return layoutResId > 0 && layoutResId < 5;
    }
}
