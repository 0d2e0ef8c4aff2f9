/*
 * Picks one of three layout delegates for an activity. getLayoutMode turns the launching intent
 * and static device features into a mode number, and createDelegate maps that number to a concrete
 * class.
 */
package app.layout;

import device.feature.DeviceFeatures;
import device.util.IntentUtils;

import miuix.appcompat.app.AppCompatActivity;

public abstract class LayoutDelegateFactory {
    public static LayoutDelegate createDelegate(AppCompatActivity activity) {
        int mode = getLayoutMode(activity);
        // Mode 1 gives PhoneLayoutDelegate, mode 2 gives PadLayoutDelegate, and any other value
        // falls back to DefaultLayoutDelegate.
        if (mode != 1) {
            if (mode == 2) {
                return new PadLayoutDelegate(activity);
            }
            return new DefaultLayoutDelegate(activity);
        }
        return new PhoneLayoutDelegate(activity);
    }

    public static int getLayoutMode(AppCompatActivity activity) {
        boolean specifyLayout = IntentUtils.hasLayoutExtra(activity.getIntent());
        // An intent carrying the layout extra skips both feature checks and always ends at mode 0.
        // For example, a foldable device launched without the extra reaches mode 1.
        if (!specifyLayout && (DeviceFeatures.IS_TABLET || DeviceFeatures.IS_LARGE_SCREEN)) {
            return 2;
        }
        if (specifyLayout || !DeviceFeatures.IS_FOLDABLE) {
            return 0;
        }
        return 1;
    }
}
