// Stand-in for the vendor's miuix UI library: miuix.appcompat.app.ActionBar, the library's action
// bar type over androidx's. AppCompatActivity.getAppCompatActionBar() returns one that forwards to
// the AppCompat action bar. It adds a layout strategy (its config is computed for the window when
// the strategy is set, and kept) and a set of inset views that scroll under the bar.
package miuix.appcompat.app;

import android.content.res.Resources;
import android.view.View;

import java.util.LinkedHashSet;
import java.util.Set;

import miuix.appcompat.app.strategy.ActionBarConfig;
import miuix.appcompat.app.strategy.ActionBarSpec;
import miuix.appcompat.app.strategy.CommonActionBarStrategy;

public abstract class ActionBar extends androidx.appcompat.app.ActionBar {
    private final Set<View> insetViews = new LinkedHashSet<>();
    private CommonActionBarStrategy strategy;
    private ActionBarConfig config;

    /** Sets the strategy that picks the bar's expand state and resizability, and applies it. */
    public void setActionBarStrategy(CommonActionBarStrategy strategy) {
        this.strategy = strategy;
        android.content.res.Configuration c = (getThemedContext() != null
                ? getThemedContext().getResources() : Resources.getSystem()).getConfiguration();
        config = strategy == null ? null
                : strategy.config(this, new ActionBarSpec(c.screenWidthDp, c.screenHeightDp));
    }

    /** Adds a view whose content scrolls under the bar. */
    public void addInsetView(View view) {
        if (view != null) {
            insetViews.add(view);
        }
    }

    public void removeInsetView(View view) {
        insetViews.remove(view);
    }
}
