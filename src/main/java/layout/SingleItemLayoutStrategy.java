/*
 * Sizes a single item from its measured text width. resolveTier stores the width it classifies,
 * and getMaxWidth reads that stored value in the SLIGHT_OVERFLOW case, so resolveTier must run
 * first on the same instance. NORMAL uses fixed sizes, while the overflow tiers derive sizes from
 * the available width.
 */
package layout;

import android.content.Context;

public class SingleItemLayoutStrategy implements LayoutStrategy {
    /**
     * Text width in dp kept from the last resolveTier call. It stays 0 until the first call and
     * persists because the factory caches this instance.
     */
    private float textWidth;
    private final Context context;

    public SingleItemLayoutStrategy(Context context) {
        this.context = context;
    }

    private int dpToPx(float dp) {
        return (int) ((dp * this.context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    @Override
    public int[] getItemWidths(LayoutTier tier, int availableWidth, int itemCount) {
        if (tier == null) {
            throw new IllegalArgumentException("LayoutTier cannot be null");
        }
        if (itemCount != 1) {
            throw new IllegalArgumentException("itemCount must be 1 for SingleItemLayoutStrategy");
        }

        int[] widths = new int[itemCount];
        int padding = dpToPx(3.0f);
        int spacing = dpToPx(10.0f);

        switch (tier) {
            case NORMAL:
                widths[0] = dpToPx(88.0f);
                break;
            case SLIGHT_OVERFLOW:
            case SEVERE_OVERFLOW:
                // Fills the width minus padding and spacing on both sides. At density 2, an
                // available width of 1000 gives 1000 − (12 + 40) = 948 px.
                widths[0] = availableWidth - ((padding * 2) + (spacing * 2));
                break;
        }
        return widths;
    }

    @Override
    public int getMaxWidth(LayoutTier tier, int itemCount, int availableWidth) {
        if (tier == null) {
            throw new IllegalArgumentException("LayoutTier cannot be null");
        }
        if (itemCount != 1) {
            throw new IllegalArgumentException("itemCount must be 1 for SingleItemLayoutStrategy");
        }

        switch (tier) {
            case NORMAL:
                return dpToPx(114.0f);
            case SLIGHT_OVERFLOW:
                // Max with 0 keeps narrow areas from producing a negative width.
                int clampedWidth = Math.max(0, availableWidth - (dpToPx(24.0f) * 2));
                float textWidthDp = this.textWidth + 2.0f;
                // The text width is padded by 2 + 6 + 20 dp and capped by the clamped width. For
                // example, 100dp text at density 2 gives 128dp = 256 px, unless the area minus
                // 48dp is smaller.
                return Math.min(dpToPx(textWidthDp + 6.0f + 20.0f), clampedWidth);
            case SEVERE_OVERFLOW:
                return Math.max(0, availableWidth - (dpToPx(24.0f) * 2));
            default:
                return availableWidth;
        }
    }

    @Override
    public LayoutTier resolveTier(float[] textWidths) {
        if (textWidths == null || textWidths.length != 1) {
            throw new IllegalArgumentException("textWidths must be an array of length 1");
        }
        this.textWidth = textWidths[0];
        // Over 318dp is SEVERE_OVERFLOW, 74 to 318 inclusive is SLIGHT_OVERFLOW, and below 74 is
        // NORMAL. For example, exactly 74 gives SLIGHT_OVERFLOW.
        if (this.textWidth > 318.0f) {
            return LayoutTier.SEVERE_OVERFLOW;
        }
        return this.textWidth >= 74.0f ? LayoutTier.SLIGHT_OVERFLOW : LayoutTier.NORMAL;
    }

    @Override
    public int adjustWidth(LayoutTier tier, int calculatedWidth) {
        if (tier == null) {
            throw new IllegalArgumentException("LayoutTier cannot be null");
        }
        return calculatedWidth;
    }
}
