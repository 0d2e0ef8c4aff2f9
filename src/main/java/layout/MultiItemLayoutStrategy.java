/*
 * Sizes four or five equal items by splitting the width left after outer padding and inter-item
 * spacing evenly. The tier is always NORMAL, and adjustWidth passes widths through unchanged. Each
 * public sizing method validates the tier and count before computing. WideMultiItemLayoutStrategy
 * extends this class and reuses dpToPx.
 */
package layout;

import android.content.Context;

public class MultiItemLayoutStrategy implements LayoutStrategy {
    private final Context context;

    public MultiItemLayoutStrategy(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        this.context = context;
    }

    @Override
    public int[] getItemWidths(LayoutTier tier, int availableWidth, int itemCount) {
        if (tier == null) {
            throw new IllegalArgumentException("LayoutTier cannot be null");
        }
        if (itemCount < 4 || itemCount > 5) {
            throw new IllegalArgumentException("itemCount must be 4 or 5 for MultiItemLayoutStrategy");
        }

        int[] widths = new int[itemCount];
        int padding = dpToPx(3.0f);
        int itemSpacing = dpToPx(10.0f);
        int totalPadding = 2 * padding;
        // itemCount + 1 spacing gaps are reserved, one more than the number of items.
        int totalSpacing = (itemCount + 1) * itemSpacing;
        // Integer division drops any remainder. At density 2 with 4 items, padding is 6, the gaps
        // are 5 × 20 = 100, and an available width of 1000 gives (1000 − 112) / 4 = 222 px each.
        int itemWidth = (availableWidth - (totalPadding + totalSpacing)) / itemCount;

        for (int i = 0; i < itemCount; i++) {
            widths[i] = itemWidth;
        }
        return widths;
    }

    @Override
    public int getMaxWidth(LayoutTier tier, int itemCount, int availableWidth) {
        if (tier == null) {
            throw new IllegalArgumentException("LayoutTier cannot be null");
        }
        if (itemCount < 4 || itemCount > 5) {
            throw new IllegalArgumentException("itemCount must be 4 or 5 for MultiItemLayoutStrategy");
        }

        // Leaves 24dp on each side; the tier is checked but does not change the result. There is
        // no clamping, so an available width under 48dp yields a negative value.
        return availableWidth - (dpToPx(24.0f) * 2);
    }

    @Override
    public LayoutTier resolveTier(float[] textWidths) {
        if (textWidths == null) {
            throw new IllegalArgumentException("textWidths cannot be null");
        }
        if (textWidths.length < 4 || textWidths.length > 5) {
            throw new IllegalArgumentException("textWidths must have 4 or 5 elements for MultiItemLayoutStrategy");
        }
        // Once the length is valid, the width values themselves are never examined.
        return LayoutTier.NORMAL;
    }

    protected int dpToPx(float dp) {
        float scale = this.context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive values to the nearest pixel. For example,
        // 3dp at density 2.75 is 8.25 + 0.5 = 8.75, which truncates to 8.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Reads textWidths as dp and converts each with dpToPx before comparing it to the pixel item
     * widths. A null array or a length mismatch counts as no overflow, and the first item whose
     * text exceeds its width ends the scan.
     */
    public boolean hasOverflow(float[] textWidths, int[] itemWidths) {
        if (textWidths == null || itemWidths == null) {
            return false;
        }
        if (textWidths.length != itemWidths.length) {
            return false;
        }

        for (int i = 0; i < textWidths.length; i++) {
            float textWidthPx = (float) dpToPx(textWidths[i]);
            if (textWidthPx > itemWidths[i]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int adjustWidth(LayoutTier tier, int calculatedWidth) {
        if (tier == null) {
            throw new IllegalArgumentException("LayoutTier cannot be null");
        }
        return calculatedWidth;
    }
}
