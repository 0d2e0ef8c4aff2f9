/*
 * Shows one view per item of a ListAdapter inside a GridLayout and rebuilds the whole grid on
 * every bind. Adapter data changes, selection changes and enable changes all go through refresh,
 * which calls notifyChanged so the framework binds the row again. onBindViewHolder then
 * repopulates the grid, applies enabled state and alpha, marks the selected child, and posts a
 * task that clears the parent's touch listener. A click on a child reports the index stored in
 * that child's tag to the registered OnGridItemClickListener.
 */
package com.miui.torrera.view;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ListAdapter;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.miui.torrera.R;

import miuix.animation.Folme;
import app.audio.AudioUtils;

public class GridPreference extends Preference {

    /**
     * Source of grid items; while it is non-null, observer is registered on it.
     */
    private ListAdapter adapter;
    private DataSetObserver observer;
    private boolean enabledState = true;
    /**
     * -1 means no selection; values outside the adapter's range are ignored at bind time.
     */
    private int selectedIndex = -1;
    /**
     * Row view from the most recent bind, read later by clearTouchTask.
     */
    View boundView;
    private Handler handler = new Handler();
    /**
     * Posted after each bind, so it runs after the row has been attached, and removes any touch
     * listener from the row's parent.
     */
    private Runnable clearTouchTask = new Runnable() {
        @Override
        public void run() {
            if (boundView != null) {
                ViewGroup parent = (ViewGroup) boundView.getParent();
                if (parent != null) {
                    parent.setOnTouchListener(null);
                }
            }
        }
    };
    /***
     * Listener interface for grid item clicks.
     */
    public interface OnGridItemClickListener {
        void onGridItemClick(GridPreference preference, int position);
    }

    OnGridItemClickListener itemClickListener;

    /**
     * Both data changes and invalidation from the adapter lead to a full rebind through refresh.
     */
    final class GridDataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onInvalidated() {
            refresh();
        }
    }

    public GridPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.music_grid_pref_view);
    }

    public GridPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridPreference(Context context) {
        this(context, null);
    }

    private GridLayout findGrid(View holder) {
        GridLayout grid = (GridLayout) holder.findViewById(R.id.headset_selection_grid_layout);
        return grid;
    }

    /**
     * Every item spans one row, centered. The column span depends on the whole display
     * (Resources.getSystem), not the window. Desktop mode always spans 2 columns. Otherwise,
     * 720x1920 gives a ratio of about 2.67 with width under 900, so the item spans 2 columns.
     * 1080x2400 fails the width test and spans 1 column with weight 1.
     */
    private void setItemLayoutParams(View child) {
        GridLayout.Spec rowLayoutSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.CENTER);
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        double ratio = (double) heightPixels / widthPixels;
        GridLayout.LayoutParams params;
        if (AudioUtils.isDesktopMode(getContext())) {
            GridLayout.Spec columnLayoutSpec = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.CENTER);
            params = new GridLayout.LayoutParams(rowLayoutSpec, columnLayoutSpec);
        } else {
            // Narrow, tall screens give each item two columns
            if (widthPixels < 900 && ratio > 2.6) {
                GridLayout.Spec parentXLayoutSpec = GridLayout.spec(GridLayout.UNDEFINED, 2,
                        GridLayout.CENTER);
                params = new GridLayout.LayoutParams(rowLayoutSpec, parentXLayoutSpec);
            } else {
                GridLayout.Spec parentXLayoutSpec = GridLayout.spec(GridLayout.UNDEFINED, 1,
                        GridLayout.CENTER, 1f);
                params = new GridLayout.LayoutParams(rowLayoutSpec, parentXLayoutSpec);
            }
        }

        child.setLayoutParams(params);
    }

    private void setGridEnabled(View holder, boolean isEnabled) {
        // Disabled items are dimmed, enabled items are fully opaque
        GridLayout grid = findGrid(holder);
        Context context = grid.getContext();
        // The integer resource holds tenths, so a value of 5 gives an alpha of 0.5.
        float alpha = (float) context.getResources().getInteger(R.integer.view_alpha_over_ten) / 10;
        if (isEnabled) {
            alpha = 1.0f;
        }

        for (int i = 0; i < grid.getChildCount(); i++) {
            View view = grid.getChildAt(i);
            view.setEnabled(isEnabled);
            view.setAlpha(alpha);
        }
    }

    private void setAllItemsSelected(View holder, boolean select) {
        GridLayout grid = findGrid(holder);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View view = grid.getChildAt(i);
            view.setSelected(select);
        }
    }

    private void setItemSelected(View holder, int position, boolean select) {
        GridLayout grid = findGrid(holder);
        // The position must be a valid child index; onBindViewHolder checks it against the adapter
        // count first.
        View view = grid.getChildAt(position);
        view.setSelected(select);
    }

    /***
     * Listener for item clicks
     */
    private final View.OnClickListener gridClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // The tag is keyed by the layout id and holds the item index that populateGrid
                // stored.
                int index = (int) v.getTag(R.layout.music_grid_pref_view);
                itemClickListener.onGridItemClick(GridPreference.this, index);
            }
        }
    };

    private void populateGrid(View holder) {
        GridLayout grid = findGrid(holder);
        // With no adapter or zero columns, the grid is emptied and nothing is added.
        if (adapter == null || grid.getColumnCount() == 0) {
            grid.removeAllViews();
            return;
        }
        int count = adapter.getCount();
        grid.removeAllViews();
        for (int i = 0; i < count; i++) {
            // No convertView is passed, so every item view is created fresh on each bind.
            View view = adapter.getView(i, null, grid);
            setItemLayoutParams(view);
            grid.addView(view);
            view.setOnClickListener(gridClickListener);
            view.setTag(R.layout.music_grid_pref_view, Integer.valueOf(i));
        }
        grid.requestLayout();
    }

    public void setAdapter(ListAdapter adap) {
        // The old observer is unregistered first so that the old adapter can no longer trigger
        // refreshes.
        if (this.adapter != null && this.observer != null) {
            this.adapter.unregisterDataSetObserver(this.observer);
            this.observer = null;
        }
        this.adapter = adap;
        if (this.adapter != null) {
            this.observer = new GridDataObserver();
            this.adapter.registerDataSetObserver(this.observer);
        }

        refresh();
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        refresh();
    }

    public void setItemClickListener(OnGridItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * notifyChanged makes the framework call onBindViewHolder again, which rebuilds everything
     * from the fields.
     */
    public void refresh() {
        notifyChanged();
    }

    /***
     * Populates the views in the grid with the adapter and sets them as options
     * whenever the preference is bound to the view.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder viewHolder) {
        super.onBindViewHolder(viewHolder);
        View pref = viewHolder.itemView;
        // Clears Folme animation state on the reused row before it is laid out again.
        Folme.clean(pref);
        int horizonPadding = pref.getResources()
                .getDimensionPixelSize(R.dimen.music_grid_preference_padding_horizon);
        pref.setPaddingRelative(horizonPadding,
                pref.getPaddingTop(),
                horizonPadding,
                pref.getPaddingBottom());
        populateGrid(pref);
        setGridEnabled(pref, enabledState);
        // Everything is deselected first so that exactly one child is left selected; an
        // out-of-range index leaves selection untouched.
        if (selectedIndex >= 0 && adapter != null && selectedIndex < adapter.getCount()) {
            setAllItemsSelected(pref, false);
            setItemSelected(pref, selectedIndex, true);
        }
        boundView = pref;
        // Drops any clear task still pending from an earlier bind, so only one runs after a burst
        // of binds.
        handler.removeCallbacksAndMessages(null);
        handler.post(clearTouchTask);
    }

    /**
     * Disable the preference and all of its children when set to enable = false.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The state is stored for the next bind, where setGridEnabled dims or restores every
        // child.
        enabledState = enabled;
        refresh();
    }
}
