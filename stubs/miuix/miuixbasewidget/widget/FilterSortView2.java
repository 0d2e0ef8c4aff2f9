// Stand-in for the vendor's miuix UI library: a horizontally scrolling row of filter tabs, one
// of which is the filtered (selected) tab, on HorizontalScrollView.
package miuix.miuixbasewidget.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FilterSortView2 extends HorizontalScrollView {

    private static final int INDICATOR_COLOR = 0x1A000000;

    private final LinearLayout tabs;
    private final float density;
    private int filteredIndex = -1;
    private int indicatorVisibility = View.VISIBLE;
    private boolean filteredTabShadowEnabled = true;
    private boolean unfilteredTabShadowEnabled;

    public FilterSortView2(Context context) {
        this(context, null);
    }

    public FilterSortView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterSortView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setGravity(Gravity.CENTER_VERTICAL);
        addView(tabs, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Appends a tab with the given text and returns it. */
    public TabView addTab(String text) {
        TabView tab = new TabView(getContext());
        tab.setText(text);
        int padding = Math.round(12 * density);
        tab.setPadding(padding, padding / 2, padding, padding / 2);
        tab.setGravity(Gravity.CENTER);
        tabs.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        applyLook();
        return tab;
    }

    /** Makes the tab at index the filtered one and scrolls it into view. */
    public void setFilteredTab(int index) {
        if (index < 0 || index >= tabs.getChildCount()) {
            return;
        }
        filteredIndex = index;
        applyLook();
        final View tab = tabs.getChildAt(index);
        post(() -> smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0));
    }

    public void setTabIndicatorVisibility(int visibility) {
        indicatorVisibility = visibility;
        applyLook();
    }

    public void setFilteredTabShadowEnabled(boolean enabled) {
        filteredTabShadowEnabled = enabled;
        applyLook();
    }

    public void setUnfilteredTabShadowEnabled(boolean enabled) {
        unfilteredTabShadowEnabled = enabled;
        applyLook();
    }

    private void applyLook() {
        float elevation = 2 * density;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            boolean filtered = i == filteredIndex;
            tab.setSelected(filtered);
            tab.setActivated(filtered);
            if (filtered && indicatorVisibility == View.VISIBLE) {
                GradientDrawable indicator = new GradientDrawable();
                indicator.setColor(INDICATOR_COLOR);
                indicator.setCornerRadius(8 * density);
                tab.setBackground(indicator);
            } else {
                tab.setBackground(null);
            }
            boolean shadow = filtered ? filteredTabShadowEnabled : unfilteredTabShadowEnabled;
            tab.setElevation(shadow ? elevation : 0f);
        }
    }

    /** One tab of the row; a click makes it the filtered tab, then reaches the listener. */
    public static class TabView extends TextView {

        public TabView(Context context) {
            super(context);
        }

        @Override
        public void setOnClickListener(OnClickListener listener) {
            super.setOnClickListener(listener == null ? null : v -> {
                ViewGroup row = (ViewGroup) getParent();
                ((FilterSortView2) row.getParent()).setFilteredTab(row.indexOfChild(this));
                listener.onClick(v);
            });
        }
    }
}
