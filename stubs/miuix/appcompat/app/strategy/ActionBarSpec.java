// Stand-in for the vendor's miuix UI library: the window facts an action bar strategy decides on.
package miuix.appcompat.app.strategy;

public class ActionBarSpec {
    public final int windowWidthDp;
    public final int windowHeightDp;

    public ActionBarSpec(int windowWidthDp, int windowHeightDp) {
        this.windowWidthDp = windowWidthDp;
        this.windowHeightDp = windowHeightDp;
    }
}
