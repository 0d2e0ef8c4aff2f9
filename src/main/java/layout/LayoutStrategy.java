/*
 * Contract for layout rules chosen by item count: resolveTier classifies measured text widths, and
 * the other methods size items for that tier.
 */
package layout;

public interface LayoutStrategy {
    int[] getItemWidths(LayoutTier layoutTier, int availableWidth, int itemCount);

    int getMaxWidth(LayoutTier layoutTier, int itemCount, int availableWidth);

    LayoutTier resolveTier(float[] textWidths);

    int adjustWidth(LayoutTier layoutTier, int calculatedWidth);
}
