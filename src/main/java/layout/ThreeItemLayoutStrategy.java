/*
 * Sizes three items. resolveTier picks the most severe category any item reaches. NORMAL gives
 * each item a fixed 88dp within a 252dp maximum. Both overflow tiers split the available width
 * equally and allow up to that width minus 24dp per side. adjustWidth widens only SEVERE_OVERFLOW.
 */
package layout;

import android.content.Context;

public class ThreeItemLayoutStrategy implements LayoutStrategy {
    private final Context context;

    public ThreeItemLayoutStrategy(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        this.context = context;
    }

    /**
     * Rounds to the nearest pixel for positive values by adding 0.5 before truncation.
     */
    private int dpToPx(float dp) {
        return (int) ((dp * this.context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    @Override
    public int[] getItemWidths(LayoutTier tier, int availableWidth, int itemCount) {
        if (tier == null) {
            throw new IllegalArgumentException("LayoutTier cannot be null");
        }
        if (itemCount != 3) {
            throw new IllegalArgumentException("itemCount must be 3 for ThreeItemLayoutStrategy");
        }

        int[] widths = new int[itemCount];
        int padding = dpToPx(3.0f);
        int normalWidth = dpToPx(88.0f);
        int spacing = dpToPx(10.0f);

        switch (tier) {
            case NORMAL:
                for (int i = 0; i < itemCount; i++) {
                    widths[i] = normalWidth;
                }
                break;
            case SLIGHT_OVERFLOW:
            case SEVERE_OVERFLOW:
                // Covers the outer padding on both sides plus four spacing gaps for three items.
                // At density 2 that is 12 + 80 = 92, so an available width of 1000 gives (1000 −
                // 92) / 3 = 302 px each, with the remainder dropped.
                int totalSpacing = (padding * 2) + (spacing * 4);
                int widthPerItem = (availableWidth - totalSpacing) / 3;
                for (int i = 0; i < itemCount; i++) {
                    widths[i] = widthPerItem;
                }
                break;
        }
        return widths;
    }

    @Override
    public int getMaxWidth(LayoutTier tier, int itemCount, int availableWidth) {
        if (tier == null) {
            throw new IllegalArgumentException("LayoutTier cannot be null");
        }
        if (itemCount != 3) {
            throw new IllegalArgumentException("itemCount must be 3 for ThreeItemLayoutStrategy");
        }

        switch (tier) {
            case NORMAL:
                return dpToPx(252.0f);
            case SLIGHT_OVERFLOW:
            case SEVERE_OVERFLOW:
                // Both overflow tiers share this limit, which is not clamped at zero.
                return availableWidth - (dpToPx(24.0f) * 2);
            default:
                return availableWidth;
        }
    }

    @Override
    public LayoutTier resolveTier(float[] textWidths) {
        if (textWidths == null || textWidths.length != 3) {
            throw new IllegalArgumentException("textWidths must be an array of length 3");
        }

        // The severe scan covers every item before the slight scan starts, so any width over 99dp
        // wins. For example, {70, 50, 120} resolves to SEVERE_OVERFLOW even though the first item
        // is only slight.
        for (float width : textWidths) {
            if (width > 99.0f) {
                return LayoutTier.SEVERE_OVERFLOW;
            }
        }

        for (float width : textWidths) {
            // Widths from 68dp up to 99dp inclusive are slight; anything narrower stays NORMAL.
            if (width >= 68.0f) {
                return LayoutTier.SLIGHT_OVERFLOW;
            }
        }

        return LayoutTier.NORMAL;
    }

    @Override
    public int adjustWidth(LayoutTier tier, int calculatedWidth) {
        if (tier == null) {
            throw new IllegalArgumentException("LayoutTier cannot be null");
        }
        // SEVERE_OVERFLOW adds 20dp. At density 2, a width of 500 becomes 540 px, while the other
        // tiers return the width unchanged.
        return tier == LayoutTier.SEVERE_OVERFLOW ? calculatedWidth + dpToPx(20.0f) : calculatedWidth;
    }
}
