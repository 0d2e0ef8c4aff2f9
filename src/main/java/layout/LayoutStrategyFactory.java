/*
 * Chooses and memoizes a LayoutStrategy for an item count and available width. getStrategy rejects
 * negative counts and decides whether the wide variant applies. It then returns the instance
 * cached under a key built from the count and that choice, creating one through createStrategy on
 * first request. Instances are reused across calls, so any state a strategy holds, such as the
 * single-item text width, carries over between callers.
 */
package layout;

import android.content.Context;

import headset.DensityUtils;

import java.util.HashMap;
import java.util.Map;

public class LayoutStrategyFactory {
    private final Context context;
    private final Map strategyCache;
    /**
     * Width in pixels above which four or five items switch to the wide strategy: 400dp converted
     * once, using the density of the constructing context.
     */
    private final int threshold;

    public LayoutStrategyFactory(Context context) {
        this.context = context;
        this.strategyCache = new HashMap();
        this.threshold = DensityUtils.dpToPx(context, 400.0f);
    }

    /**
     * Counts 0 and above 5 fall through to MultiItemLayoutStrategy, whose sizing methods accept
     * only 4 or 5 items, so those strategies throw when used.
     */
    private LayoutStrategy createStrategy(int count, boolean useWideItems) {
        switch (count) {
            case 1:
                return new SingleItemLayoutStrategy(this.context);
            case 2:
                return new TwoItemLayoutStrategy(this.context);
            case 3:
                return new ThreeItemLayoutStrategy(this.context);
            case 4:
            case 5:
                if (useWideItems) {
                    return new WideMultiItemLayoutStrategy(this.context);
                }
                return new MultiItemLayoutStrategy(this.context);
            default:
                return new MultiItemLayoutStrategy(this.context);
        }
    }

    public LayoutStrategy getStrategy(int itemCount, int availableWidth) {
        if (itemCount < 0) {
            throw new IllegalArgumentException("Item count cannot be negative: " + itemCount);
        }

        // Strictly greater than the threshold, and only for 4 or 5 items. For example, 5 items in
        // a wide area use key 5 | 0x100 = 261, while 5 items in a narrow area use key 5, so both
        // variants are cached side by side.
        boolean useWideItems = (itemCount == 4 || itemCount == 5) && availableWidth > this.threshold;
        // wide variants are cached under a separate key
        int cacheKey = useWideItems ? itemCount | 0x100 : itemCount;

        LayoutStrategy strategy = (LayoutStrategy) this.strategyCache.get(cacheKey);
        if (strategy != null) {
            return strategy;
        }

        strategy = createStrategy(itemCount, useWideItems);
        this.strategyCache.put(cacheKey, strategy);
        return strategy;
    }
}
