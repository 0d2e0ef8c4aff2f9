// Stand-in for the vendor's miuix UI library: miuix.appcompat.app.strategy.CommonActionBarStrategy,
// which decides an action bar's layout for the window it is in. Apps subclass it and adjust the
// config it returns.
package miuix.appcompat.app.strategy;

import miuix.appcompat.app.ActionBar;

public class CommonActionBarStrategy {
    /** Low windows (under 500 dp) keep the bar collapsed and not resizable. */
    public ActionBarConfig config(ActionBar bar, ActionBarSpec spec) {
        ActionBarConfig config = new ActionBarConfig();
        boolean roomy = spec.windowHeightDp >= 500;
        config.expandState = roomy ? ActionBarConfig.STATE_EXPAND : ActionBarConfig.STATE_COLLAPSE;
        config.resizable = roomy;
        return config;
    }
}
