/*
 * Holds three fixed integer style identifiers as public compile-time constants.
 */
package resourceids;

public abstract class ThemeResIds {
    public static final int primaryStyle = 2131101024;
    public static final int secondaryStyle = 2131101025;
    public static final int tertiaryStyle = 2131101028;
}
