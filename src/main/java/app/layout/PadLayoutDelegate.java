/*
 * Layout delegate chosen for tablet or large-screen devices. It decides large-screen status from
 * the smallest width and screen info. On each layout pass, it either applies split mode or
 * restores a previous split, unless split is globally disabled.
 */
package app.layout;

import device.fold.FoldDeviceUtils;
import device.util.DeviceTypeUtils;
import device.util.ScreenInfo;
import device.util.ScreenUtils;

import miuix.appcompat.app.AppCompatActivity;

import ui.slide.SplitScreenUtils;

public class PadLayoutDelegate extends BaseLayoutDelegate {
    @Override // app.layout.LayoutDelegate
    public boolean isLargeScreen() {
        ScreenInfo screenInfo = ScreenUtils.getScreenInfo(this.activity);
        // Smallest width of at least 600 is required. Past that, deviceType 8195 or a non-special
        // device type is enough; otherwise the height must reach 747 converted through dpToPx and
        // the width must exceed 670.
        return ScreenUtils.getSmallestWidth(this.activity) >= 600 && (screenInfo.deviceType == 8195 || !DeviceTypeUtils.isSpecialDevice(screenInfo.deviceType) || (screenInfo.size.y >= FoldDeviceUtils.dpToPx(747) && screenInfo.size.x > 670));
    }

    public PadLayoutDelegate(AppCompatActivity activity) {
        super(activity);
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
