// Stand-in for the vendor's miuix UI library: the layout config that an action bar strategy
// returns (expand state and whether the user may resize the bar).
package miuix.appcompat.app.strategy;

public class ActionBarConfig {
    public static final int STATE_COLLAPSE = 0;
    public static final int STATE_EXPAND = 1;

    public int expandState;
    public boolean resizable;
}
