/*
 * Shows nine equaliser presets in a three-column grid and marks the preset stored in
 * TorreRaPreferences as selected. onBindViewHolder builds the list and its adapter once per row
 * view. Selection calls and the click listener only reach the adapter after that.
 */
package com.miui.torrera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.GridLayoutManager;

import com.miui.torrera.R;

import preference.dialog.ExtendedDialogCallbacks;

import miuix.recyclerview.widget.RecyclerView;

import app.audio.TorreRaPreferences;

public class GeqSelectPreference extends Preference implements ExtendedDialogCallbacks {
    RecyclerView presetList;
    GeqAdapter.GeqItemClickListener selectListener;
    private GeqAdapter adapter;

    public GeqSelectPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GeqSelectPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.geq_select_view);
    }

    @Override
    public boolean isTouchAnimationEnabled() {
        return false;
    }

    @Override
    public boolean isDialogEnabled() {
        return false;
    }

    /**
     * The listener is only kept in a field. It is handed to the adapter when one is created at
     * bind, so it must be set before the bind that builds the list.
     */
    public void setSelectListener(GeqAdapter.GeqItemClickListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * 选中对应的预设
     */
    public void selectPreset(int preset) {
        // adapter stays null until the first bind, so this must not be called earlier.
        adapter.setSelectedPosition(preset);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        if (presetList != holder.itemView) {
            // The layout root itself must be the RecyclerView. Later binds of the same view reuse
            // the list set up here.
            presetList = (RecyclerView) holder.itemView;
            getContext().getResources().getIntArray(R.array.scenario_selector_titles);
            //初始化预设适配器
            TypedArray imageIds = getContext().getResources()
                    .obtainTypedArray(R.array.dax_geq_select_image);
            // Exactly nine images are read, so the typed array must hold at least nine entries. It
            // is recycled once the drawables have been taken out.
            Drawable[] drawables = new Drawable[9];
            for (int i = 0; i < 9; i++) {
                drawables[i] = imageIds.getDrawable(i);
            }
            imageIds.recycle();
            String[] names = getContext().getResources()
                    .getStringArray(R.array.dax_geq_select_text);
            adapter = new GeqAdapter(getContext(), drawables, names, 9);
            if (selectListener != null) {
                adapter.setListener(selectListener);
            }
            // Three columns for nine items gives a 3 × 3 grid, and a cache size of nine keeps
            // every cell's view.
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
            // 绑定 Adapter
            presetList.setLayoutManager(layoutManager);
            presetList.setAdapter(adapter);
            presetList.setItemViewCacheSize(9);
            presetList.setHasFixedSize(true);
            // Each newly set-up view restores the stored preset as its selection.
            int select = TorreRaPreferences.getInstance(getContext()).getSelectGeqId();
            selectPreset(select);
        }

    }
}
