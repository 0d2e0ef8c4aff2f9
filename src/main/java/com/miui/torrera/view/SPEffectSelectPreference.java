/*
 * Shows a row of nine filter tabs whose names come from a string resource array and reports tab
 * clicks to one listener. A selection requested before the row is bound is held and applied on the
 * next bind. Detaching drops the view, names and listener, so the next bind builds the tabs again.
 */
package com.miui.torrera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.miui.torrera.R;

import preference.dialog.ExtendedDialogCallbacks;

import java.lang.ref.WeakReference;

import miuix.miuixbasewidget.widget.FilterSortView2;

public class SPEffectSelectPreference extends Preference implements ExtendedDialogCallbacks {
    private FilterSortView2 filterSortView;
    private String[] tabNames;

    private TabSelectListener tabSelectListener;

    /**
     * -100 means no selection is waiting; any other value is applied at the next bind.
     */
    private int pendingSelectId = -100;

    public SPEffectSelectPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public boolean isDialogEnabled() {
        return false;
    }

    @Override
    public boolean isTouchAnimationEnabled() {
        return false;
    }

    public interface TabSelectListener {
        void onTabClick(View view, int index);
    }

    public void setTabSelectListener(TabSelectListener l) {
        this.tabSelectListener = l;
    }

    /**
     * With no bound view, any id is stored, even one out of range; the range check runs when it is
     * applied.
     */
    public void selectTab(int select) {
        if (filterSortView == null) {
            Log.d("Torrera.SPEffectSelectPreference", "setSelect mFilterSortView == null, id = " + select);
            pendingSelectId = select;
            return;
        }

        if (select < 0 || select >= 9) {
            return;
        }
        filterSortView.setFilteredTab(select);
    }

    public SPEffectSelectPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.super_effect_select_view);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Builds the tabs only once per attachment; onDetached clears the view so that a new
        // attachment builds them again.
        if (filterSortView == null) {
            filterSortView = holder.itemView.findViewById(R.id.filter_sort_view);
            tabNames = getContext().getResources().getStringArray(R.array.dax_geq_select_text);
            filterSortView.setTabIndicatorVisibility(View.GONE);
            filterSortView.setFilteredTabShadowEnabled(false);
            filterSortView.setUnfilteredTabShadowEnabled(true);
            filterSortView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            filterSortView.setNestedScrollingEnabled(false);
            if (holder.itemView != null) {
                holder.itemView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
            TabClickListener clickL = new TabClickListener(this);
            // Assumes the resource array holds at least nine names; each tab's tag holds its index
            // for the click handler.
            for (int i = 0 ; i < 9; i++) {
                FilterSortView2.TabView tab = filterSortView.addTab(tabNames[i]);
                tab.setTag(i);
                tab.setOnClickListener(clickL);
            }

            applyPendingSelect();
        }
    }

    /**
     * Applies and then clears the waiting selection, so it is used at most once.
     */
    private void applyPendingSelect() {
        if (pendingSelectId != -100) {
            Log.d("Torrera.SPEffectSelectPreference", "checkFilterSortViewStatus cacheSPEffectSelectId = " + pendingSelectId);
            selectTab(pendingSelectId);
            pendingSelectId = -100;
        }
    }

    @Override
    public void onDetached() {
        super.onDetached();

        filterSortView = null;
        tabNames = null;
        this.tabSelectListener = null;
    }

    /**
     * Holds the preference weakly so the tab views do not keep it alive.
     */
    private static final class TabClickListener implements View.OnClickListener {
        private final WeakReference preferenceRef;

        TabClickListener(final SPEffectSelectPreference preference) {
            preferenceRef = new WeakReference(preference);
        }

        @Override
        public void onClick(View v) {
            SPEffectSelectPreference pref = (SPEffectSelectPreference) preferenceRef.get();
            // Clicks after detach, or with no listener set, are ignored.
            if (pref == null || getFilterSortView(pref) == null) {
                return;
            }

            TabSelectListener l = getTabSelectListener(pref);
            if (l == null) {
                return;
            }

            Object tag = v.getTag();
            if (tag instanceof Integer) {
                int id = (Integer) tag;
                // Only integer tags from 0 to 8 reach the listener, which matches the tab indexes
                // set during binding.
                if (id >= 0 && id < 9) {
                    l.onTabClick(v, id);
                }
            }
        }
    }

    static FilterSortView2 getFilterSortView(SPEffectSelectPreference preference) {
        return preference.filterSortView;
    }

    static TabSelectListener getTabSelectListener(SPEffectSelectPreference preference) {
        return preference.tabSelectListener;
    }
}
