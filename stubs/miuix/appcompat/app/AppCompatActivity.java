// Stand-in for the vendor's miuix UI library: miuix.appcompat.app.AppCompatActivity, built on
// androidx AppCompatActivity. It adds the library's action bar wrapper, a bottom button bar laid
// over the bottom of the content, the content inset that bar takes (reported to onContentInsetChanged
// and applied to bound views), an extra horizontal padding for wide windows (reported to
// onExtraPaddingChanged), a side-margin provider and edit action modes with title buttons.
package miuix.appcompat.app;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SpinnerAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

import miuix.view.EditActionMode;
import responsive.SideMarginProvider;

public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
    /** Content column width (dp) beyond which wide windows get an extra horizontal padding. */
    private static final int MAX_CONTENT_WIDTH_DP = 840;

    private ActionBar actionBar;
    private androidx.appcompat.app.ActionBar wrappedBar;
    private BottomButtonBar bottomButtonBar;
    private final Rect contentInset = new Rect();
    private final Map<View, Integer> insetViews = new LinkedHashMap<>();
    private boolean extraHorizontalPaddingEnabled;
    private boolean extraPaddingAppliedToContent = true;
    private int extraHorizontalPadding;

    /** The action bar as the library's type, or null when the theme has none. */
    public ActionBar getAppCompatActionBar() {
        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if (bar == null) {
            return null;
        }
        if (actionBar == null || wrappedBar != bar) {
            wrappedBar = bar;
            actionBar = new SupportActionBarWrapper(bar);
        }
        return actionBar;
    }

    /** The view keeps its own bottom padding plus the bottom content inset from now on. */
    public void bindViewWithContentInset(View view) {
        if (view == null || insetViews.containsKey(view)) {
            return;
        }
        insetViews.put(view, view.getPaddingBottom());
        applyInset(view, insetViews.get(view));
    }

    /** Shows the bar over the bottom of the content; the content inset follows its height. */
    public void setBottomButtonBar(BottomButtonBar bar) {
        ViewGroup content = findViewById(android.R.id.content);
        if (bottomButtonBar != null) {
            View old = bottomButtonBar.getView(this);
            if (old.getParent() instanceof ViewGroup) {
                ((ViewGroup) old.getParent()).removeView(old);
            }
        }
        bottomButtonBar = bar;
        if (bar == null || content == null) {
            updateContentInset(0);
            return;
        }
        View barView = bar.getView(this);
        if (barView.getParent() instanceof ViewGroup) {
            ((ViewGroup) barView.getParent()).removeView(barView);
        }
        // Raised so that views added to the content later (a fragment) stay below it.
        barView.setElevation(8 * getResources().getDisplayMetrics().density);
        content.addView(barView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        barView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> updateContentInset(
                v.getVisibility() == View.VISIBLE && v.getParent() != null ? v.getHeight() : 0));
    }

    /** Called when the bottom content inset (the bar's height) changes. */
    public void onContentInsetChanged(Rect rect) {
    }

    /** Called with the extra horizontal padding (px) when it is enabled and the window changes. */
    public void onExtraPaddingChanged(int horizontalPadding) {
    }

    public void setExtraHorizontalPaddingEnabled(boolean enabled) {
        extraHorizontalPaddingEnabled = enabled;
    }

    /** When false the activity leaves the extra padding to onExtraPaddingChanged. */
    public void setExtraPaddingAppliedToContent(boolean applied) {
        extraPaddingAppliedToContent = applied;
    }

    /** Side margins (dp) for the current window width. */
    public SideMarginProvider getSideMarginProvider() {
        return floating -> (floating ? 16 : 28) + extraPaddingDp();
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        EditModeWrapper wrapper = new EditModeWrapper();
        ActionMode mode = super.startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode m, Menu menu) {
                wrapper.delegate = m;
                return callback.onCreateActionMode(wrapper, menu);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode m, Menu menu) {
                wrapper.delegate = m;
                return callback.onPrepareActionMode(wrapper, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode m, MenuItem item) {
                return callback.onActionItemClicked(wrapper, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode m) {
                callback.onDestroyActionMode(wrapper);
            }
        });
        if (mode == null) {
            return null;
        }
        wrapper.delegate = mode;
        return wrapper;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        updateExtraPadding();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateExtraPadding();
    }

    private int extraPaddingDp() {
        int widthDp = getResources().getConfiguration().screenWidthDp;
        return widthDp > MAX_CONTENT_WIDTH_DP ? (widthDp - MAX_CONTENT_WIDTH_DP) / 2 : 0;
    }

    private void updateExtraPadding() {
        if (!extraHorizontalPaddingEnabled) {
            return;
        }
        extraHorizontalPadding = Math.round(extraPaddingDp() * getResources().getDisplayMetrics().density);
        if (extraPaddingAppliedToContent) {
            ViewGroup content = findViewById(android.R.id.content);
            View first = content != null && content.getChildCount() > 0 ? content.getChildAt(0) : null;
            if (first != null) {
                first.setPadding(extraHorizontalPadding, first.getPaddingTop(),
                        extraHorizontalPadding, first.getPaddingBottom());
            }
        }
        onExtraPaddingChanged(extraHorizontalPadding);
    }

    private void updateContentInset(int bottom) {
        if (contentInset.bottom == bottom) {
            return;
        }
        contentInset.set(0, 0, 0, bottom);
        for (Map.Entry<View, Integer> entry : insetViews.entrySet()) {
            applyInset(entry.getKey(), entry.getValue());
        }
        onContentInsetChanged(new Rect(contentInset));
    }

    private void applyInset(View view, int basePaddingBottom) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                basePaddingBottom + contentInset.bottom);
    }

    /** Action mode handed to callers: forwards to the AppCompat mode and adds title buttons. */
    private static final class EditModeWrapper extends ActionMode implements EditActionMode {
        ActionMode delegate;

        @Override
        public void setButton(int id, CharSequence text, int iconResId) {
            Menu menu = delegate.getMenu();
            MenuItem item = menu.findItem(id);
            if (item == null) {
                // Ordered after the inflated items so that getItem(0..) still gives those first.
                item = menu.add(Menu.NONE, id, 1000 + menu.size(), text);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                item.setTitle(text);
            }
            if (iconResId != 0) {
                item.setIcon(iconResId);
            }
        }

        @Override
        public void setTitle(CharSequence title) {
            delegate.setTitle(title);
        }

        @Override
        public void setTitle(int resId) {
            delegate.setTitle(resId);
        }

        @Override
        public void setSubtitle(CharSequence subtitle) {
            delegate.setSubtitle(subtitle);
        }

        @Override
        public void setSubtitle(int resId) {
            delegate.setSubtitle(resId);
        }

        @Override
        public void setCustomView(View view) {
            delegate.setCustomView(view);
        }

        @Override
        public void invalidate() {
            delegate.invalidate();
        }

        @Override
        public void finish() {
            delegate.finish();
        }

        @Override
        public Menu getMenu() {
            return delegate.getMenu();
        }

        @Override
        public CharSequence getTitle() {
            return delegate.getTitle();
        }

        @Override
        public CharSequence getSubtitle() {
            return delegate.getSubtitle();
        }

        @Override
        public View getCustomView() {
            return delegate.getCustomView();
        }

        @Override
        public MenuInflater getMenuInflater() {
            return delegate.getMenuInflater();
        }
    }

    /** The library's action bar type over the AppCompat action bar. */
    private static final class SupportActionBarWrapper extends ActionBar {
        private final androidx.appcompat.app.ActionBar bar;

        SupportActionBarWrapper(androidx.appcompat.app.ActionBar bar) {
            this.bar = bar;
        }

        @Override
        public android.content.Context getThemedContext() {
            return bar.getThemedContext();
        }

        @Override
        public void setCustomView(View view) {
            bar.setCustomView(view);
        }

        @Override
        public void setCustomView(View view, LayoutParams layoutParams) {
            bar.setCustomView(view, layoutParams);
        }

        @Override
        public void setCustomView(int resId) {
            bar.setCustomView(resId);
        }

        @Override
        public void setIcon(int resId) {
            bar.setIcon(resId);
        }

        @Override
        public void setIcon(Drawable icon) {
            bar.setIcon(icon);
        }

        @Override
        public void setLogo(int resId) {
            bar.setLogo(resId);
        }

        @Override
        public void setLogo(Drawable logo) {
            bar.setLogo(logo);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void setListNavigationCallbacks(SpinnerAdapter adapter, OnNavigationListener callback) {
            bar.setListNavigationCallbacks(adapter, callback);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void setSelectedNavigationItem(int position) {
            bar.setSelectedNavigationItem(position);
        }

        @Override
        @SuppressWarnings("deprecation")
        public int getSelectedNavigationIndex() {
            return bar.getSelectedNavigationIndex();
        }

        @Override
        @SuppressWarnings("deprecation")
        public int getNavigationItemCount() {
            return bar.getNavigationItemCount();
        }

        @Override
        public void setTitle(CharSequence title) {
            bar.setTitle(title);
        }

        @Override
        public void setTitle(int resId) {
            bar.setTitle(resId);
        }

        @Override
        public void setSubtitle(CharSequence subtitle) {
            bar.setSubtitle(subtitle);
        }

        @Override
        public void setSubtitle(int resId) {
            bar.setSubtitle(resId);
        }

        @Override
        public void setDisplayOptions(int options) {
            bar.setDisplayOptions(options);
        }

        @Override
        public void setDisplayOptions(int options, int mask) {
            bar.setDisplayOptions(options, mask);
        }

        @Override
        public void setDisplayUseLogoEnabled(boolean useLogo) {
            bar.setDisplayUseLogoEnabled(useLogo);
        }

        @Override
        public void setDisplayShowHomeEnabled(boolean showHome) {
            bar.setDisplayShowHomeEnabled(showHome);
        }

        @Override
        public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
            bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }

        @Override
        public void setDisplayShowTitleEnabled(boolean showTitle) {
            bar.setDisplayShowTitleEnabled(showTitle);
        }

        @Override
        public void setDisplayShowCustomEnabled(boolean showCustom) {
            bar.setDisplayShowCustomEnabled(showCustom);
        }

        @Override
        public void setBackgroundDrawable(Drawable d) {
            bar.setBackgroundDrawable(d);
        }

        @Override
        public View getCustomView() {
            return bar.getCustomView();
        }

        @Override
        public CharSequence getTitle() {
            return bar.getTitle();
        }

        @Override
        public CharSequence getSubtitle() {
            return bar.getSubtitle();
        }

        @Override
        @SuppressWarnings("deprecation")
        public int getNavigationMode() {
            return bar.getNavigationMode();
        }

        @Override
        @SuppressWarnings("deprecation")
        public void setNavigationMode(int mode) {
            bar.setNavigationMode(mode);
        }

        @Override
        public int getDisplayOptions() {
            return bar.getDisplayOptions();
        }

        @Override
        @SuppressWarnings("deprecation")
        public Tab newTab() {
            return bar.newTab();
        }

        @Override
        @SuppressWarnings("deprecation")
        public void addTab(Tab tab) {
            bar.addTab(tab);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void addTab(Tab tab, boolean setSelected) {
            bar.addTab(tab, setSelected);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void addTab(Tab tab, int position) {
            bar.addTab(tab, position);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void addTab(Tab tab, int position, boolean setSelected) {
            bar.addTab(tab, position, setSelected);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void removeTab(Tab tab) {
            bar.removeTab(tab);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void removeTabAt(int position) {
            bar.removeTabAt(position);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void removeAllTabs() {
            bar.removeAllTabs();
        }

        @Override
        @SuppressWarnings("deprecation")
        public void selectTab(Tab tab) {
            bar.selectTab(tab);
        }

        @Override
        @SuppressWarnings("deprecation")
        public Tab getSelectedTab() {
            return bar.getSelectedTab();
        }

        @Override
        @SuppressWarnings("deprecation")
        public Tab getTabAt(int index) {
            return bar.getTabAt(index);
        }

        @Override
        @SuppressWarnings("deprecation")
        public int getTabCount() {
            return bar.getTabCount();
        }

        @Override
        public int getHeight() {
            return bar.getHeight();
        }

        @Override
        public void show() {
            bar.show();
        }

        @Override
        public void hide() {
            bar.hide();
        }

        @Override
        public boolean isShowing() {
            return bar.isShowing();
        }

        @Override
        public void addOnMenuVisibilityListener(OnMenuVisibilityListener listener) {
            bar.addOnMenuVisibilityListener(listener);
        }

        @Override
        public void removeOnMenuVisibilityListener(OnMenuVisibilityListener listener) {
            bar.removeOnMenuVisibilityListener(listener);
        }
    }
}
