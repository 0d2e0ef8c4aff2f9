/*
 * Holds four fixed integer view identifiers as public compile-time constants.
 */
package resourceids;

public abstract class ViewResIds {
    public static final int firstView = 2131362144;
    public static final int secondView = 2131362290;
    public static final int thirdView = 2131362292;
    public static final int fourthView = 2131362297;
}
