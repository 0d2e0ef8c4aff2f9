/*
 * Overflow classes returned by resolveTier, ordered from text that fits to text that overflows
 * most.
 */
package layout;

public enum LayoutTier {
    NORMAL,
    SLIGHT_OVERFLOW,
    SEVERE_OVERFLOW
}
