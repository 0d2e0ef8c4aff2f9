/*
 * Variant of MultiItemLayoutStrategy that the factory picks for four or five items in widths above
 * its 400dp threshold. Only the maximum width changes, to a fixed 344dp regardless of tier and
 * available width.
 */
package layout;

import android.content.Context;

public class WideMultiItemLayoutStrategy extends MultiItemLayoutStrategy {
    public WideMultiItemLayoutStrategy(Context context) {
        super(context);
    }

    @Override
    public int getMaxWidth(LayoutTier tier, int itemCount, int availableWidth) {
        if (tier == null) {
            throw new IllegalArgumentException("LayoutTier cannot be null");
        }
        if (itemCount < 4 || itemCount > 5) {
            throw new IllegalArgumentException("itemCount must be 4 or 5 for WideMultiItemLayoutStrategy");
        }

        return dpToPx(344.0f);
    }
}
