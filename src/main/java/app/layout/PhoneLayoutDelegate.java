/*
 * Layout delegate chosen for foldable devices that are not tablets or large screens. It judges
 * large-screen status from screen info alone. It applies or restores split mode in the same way as
 * the tablet delegate.
 */
package app.layout;

import device.util.ScreenInfo;
import device.util.ScreenUtils;

import miuix.appcompat.app.AppCompatActivity;

import ui.slide.SplitScreenUtils;

public class PhoneLayoutDelegate extends BaseLayoutDelegate {
    public PhoneLayoutDelegate(AppCompatActivity activity) {
        super(activity);
    }

    @Override // app.layout.LayoutDelegate
    public boolean isLargeScreen() {
        ScreenInfo screenInfo = ScreenUtils.getScreenInfo(this.activity);
        int type = screenInfo.deviceType;
        // Device types 0, 8195 and 4099 count as large without looking at size. Any other type
        // needs a height of at least 747 and a width above 670, compared as raw screen-info
        // values.
        if (type == 0) {
            return true;
        }
        if (type == 8195 || type == 4099) {
            return true;
        }
        if (screenInfo.size.y < 747 || screenInfo.size.x <= 670) {
            return false;
        }
        return true;
    }

    @Override // app.layout.BaseLayoutDelegate
    public void applyLayout() {
        if (!SplitScreenUtils.isSplitDisabled()) {
            if (isSplitEnabled()) {
                SplitScreenUtils.applySplit(this.activity);
            } else if (SplitScreenUtils.getSplitOffset(this.activity) >= 0) {
                SplitScreenUtils.restoreSplit(this.activity);
            }
        }
    }
}
