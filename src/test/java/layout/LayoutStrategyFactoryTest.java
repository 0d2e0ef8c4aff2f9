/*
 * Tests the strategies the factory picks from an item count and an available width, and how the
 * two-item strategy sizes its items. The first test checks the width threshold and that the
 * factory hands out one instance per kind. The second test traces measured text widths into layout
 * tiers, and tiers into item widths.
 */
package layout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutStrategyFactoryTest {
    private final LayoutStrategyFactory factory = new LayoutStrategyFactory(RuntimeEnvironment.getApplication());

    @Test
    public void fourOrFiveItemsGoWideOnlyPast400dpAndEachKindIsKept() {
        // the test device has density 1, so 400dp is 400px
        assertTrue(factory.getStrategy(4, 401) instanceof WideMultiItemLayoutStrategy);
        // This compares exact classes, so a subclass returned at exactly 400 would fail.
        assertEquals(MultiItemLayoutStrategy.class, factory.getStrategy(4, 400).getClass());
        // Four items at 401 and at 900 give the same object, so the factory caches one strategy of
        // each kind.
        assertSame(factory.getStrategy(4, 401), factory.getStrategy(5 - 1, 900));
        assertTrue(factory.getStrategy(1, 400) instanceof SingleItemLayoutStrategy);
    }

    @Test
    public void twoItemsTakeFixedWidthsUntilTheirTextOverflows() {
        LayoutStrategy two = factory.getStrategy(2, 360);
        // Text widths of 40 and 67 still fit, and each item gets 88 at a width of 360.
        LayoutTier fits = two.resolveTier(new float[]{40, 67});
        assertEquals(LayoutTier.NORMAL, fits);
        assertArrayEquals(new int[]{88, 88}, two.getItemWidths(fits, 360, 2));

        // One more unit on the second text (68) tips it into slight overflow, which widens both
        // items to 162.
        LayoutTier slight = two.resolveTier(new float[]{40, 68});
        assertEquals(LayoutTier.SLIGHT_OVERFLOW, slight);
        assertArrayEquals(new int[]{162, 162}, two.getItemWidths(slight, 360, 2));
        // One wide text of 155 is enough for severe overflow, even though the other text is only
        // 10.
        assertEquals(LayoutTier.SEVERE_OVERFLOW, two.resolveTier(new float[]{155, 10}));
        // In severe overflow, a width of 100 is adjusted to 120.
        assertEquals(120, two.adjustWidth(LayoutTier.SEVERE_OVERFLOW, 100));
    }
}
