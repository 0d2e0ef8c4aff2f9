/*
 * Checks the last value a progression reaches from its start by whole steps without passing its
 * bound, for either step sign, a span as wide as int and a zero step.
 */
package progression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ProgressionUtilTest {
    @Test
    public void lastElementStopsAtTheLastStepNotPastTheBound() {
        assertEquals(9, ProgressionUtil.getProgressionLastElement(0, 10, 3));
        // Elements -7, -3, 1, 5: a bound that is hit exactly is itself the last element.
        assertEquals(5, ProgressionUtil.getProgressionLastElement(-7, 5, 4));
        assertEquals(1, ProgressionUtil.getProgressionLastElement(10, 0, -3));
        // Elements keep MIN_VALUE's even parity, so the last one is MAX_VALUE - 1.
        assertEquals(Integer.MAX_VALUE - 1, ProgressionUtil.getProgressionLastElement(Integer.MIN_VALUE, Integer.MAX_VALUE, 2));
        // An empty progression (bound behind the start) gives the bound itself.
        assertEquals(2, ProgressionUtil.getProgressionLastElement(8, 2, 3));
        assertEquals(8, ProgressionUtil.getProgressionLastElement(2, 8, -3));
    }

    @Test
    public void zeroStepIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> ProgressionUtil.getProgressionLastElement(0, 1, 0));
    }
}
