package com.miui.torrera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.miui.torrera.DiracEqualizer;
import com.miui.torrera.R;

import preference.dialog.ExtendedDialogCallbacks;

import app.audio.TorreRaPreferences;

/**
 * 图形均衡器（GEQ）Preference。
 * <p>
 * 绑定 {@link SPEffectGeqView}，按预设 ID 设置 10 段增益；
 * 视图未绑定时缓存 SPEffect GEQ ID，待绑定后应用。
 * </p>
 */
public class GeqPreference extends Preference implements ExtendedDialogCallbacks {

    private boolean superEffect;

    /**
     * SPEffectGeq 的 ID 缓存值。
     */
    private int cachedSpEffectId = -100; // 未设置时为 -100
    GeqBandListener geqView;
    GeqView.GeqChangeListener geqChangeListener;
    SPEffectGeqView.OnGainChangeStartListener spEffectGeqChangeListener;

    public GeqPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GeqPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        superEffect = false;
        setLayoutResource(R.layout.super_effect_layout_dolby_geq);
        setSelectable(false);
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
     * 设置 GEQ 变化监听器。
     * <p>
     * 视图已绑定且不处于 SuperEffect 模式时，立即设置到视图上。
     * </p>
     *
     * @param geqChangeListener 监听器实例。
     */
    public void setGeqChangeListener(GeqView.GeqChangeListener geqChangeListener) {
        this.geqChangeListener = geqChangeListener;
        // In SuperEffect mode the listener is only stored here, not applied to the view.
        if (geqView != null && !superEffect) {
            geqView.setGeqChangeListener(geqChangeListener);
        }
    }

    /**
     * 应用指定的均衡器预设。
     *
     * @param presetId 预设 ID。
     */
    public void applyPreset(int presetId) {
        float[] effect = new float[10];
        if (presetId == 0) {
            // Id 0 means the saved custom curve, not row 0 of the preset array.
            effect = TorreRaPreferences.getInstance(getContext()).getCustomGeq();
        } else {
            String preset = getContext().getResources().getStringArray(R.array.dax_geq_preset_values)[presetId];
            // The preset string and the 10-slot array are passed to DiracEqualizer.parseGains.
            DiracEqualizer.parseGains(preset, effect);
        }
        geqView.setBandGains(presetId, effect);
        geqView.setBandGainsForView(presetId, effect);
    }

    /**
     * 设置是否启用 SuperEffect 模式。
     *
     * @param isSuperEffect 是否使用 SuperEffect。
     */
    public void setSuperEffectLayout(boolean isSuperEffect) {
        Log.d("GeqPreference", "setLayout isSuperEffect=" + isSuperEffect);
        this.superEffect = isSuperEffect;
        // The resource is the same in both modes. notifyChanged forces a rebind, which applies the
        // new mode.
        setLayoutResource(R.layout.super_effect_layout_dolby_geq);
        notifyChanged();
    }

    /**
     * 设置 SPEffectGeq 的值。
     * <p>
     * 若当前均衡器视图未初始化，则缓存该 ID，待初始化完成后再应用。
     * </p>
     *
     * @param id SPEffect GEQ ID。
     */
    public void setSpEffectGeq(int id) {
        if (geqView == null) {
            Log.d("GeqPreference", "setSPEffectGeq mGeqView == null, id = " + id);
            // Only the latest id is kept while unbound. Earlier ones are overwritten.
            cachedSpEffectId = id;
            return;
        }
        float effect[] = new float[10];
        if (id == -2) {
            // -2 shows row 0 of the preset array and leaves the saved custom curve unchanged.
            String preset = getContext().getResources().getStringArray(R.array.dax_geq_preset_values)[0];
            DiracEqualizer.parseGains(preset, effect);
            geqView.setBandGains(0, effect);
            geqView.setBandGainsForView(0, effect);
        } else if (id == -1) {
            String preset = getContext().getResources().getStringArray(R.array.dax_geq_preset_values)[0];
            DiracEqualizer.parseGains(preset, effect);
            geqView.setBandGains(0, effect);
            geqView.setBandGainsForView(0, effect);
            // -1 also resets the saved custom curve to ten zero gains, while the view shows row 0
            // of the preset array.
            effect = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
            TorreRaPreferences.getInstance(getContext()).setCustomGeq(effect);
        } else {
            applyPreset(id);
        }
    }

    /**
     * 设置 SPEffect GEQ 变化监听器。
     *
     * @param listener 监听器实例。
     */
    public void setSpEffectGeqChangeListener(SPEffectGeqView.OnGainChangeStartListener listener) {
        this.spEffectGeqChangeListener = listener;
        if (geqView != null && superEffect) {
            geqView.setSPEffectGeqChangeListener(listener);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        Log.d("GeqPreference", "onBindViewHolder mIsSuperEffect=" + superEffect);
        super.onBindViewHolder(holder);
        SPEffectGeqView tempView = (SPEffectGeqView) holder.findViewById(R.id.geq_view);
        boolean firstTime = false;
        // geqView is never cleared, so the code below runs only on the first bind of this
        // instance.
        if (geqView == null) firstTime = true;
        geqView = tempView;

        if (spEffectGeqChangeListener != null) {
            // Applied whatever the mode, unlike setSpEffectGeqChangeListener, which applies only
            // in SuperEffect mode.
            tempView.setSPEffectGeqChangeListener(spEffectGeqChangeListener);
        }
        // A listener set before the first bind reaches the view here (non-SuperEffect mode only).
        if (geqChangeListener != null && !superEffect) {
            tempView.setGeqChangeListener(geqChangeListener);
        }

        if (firstTime) {
            int selectedGeqId = TorreRaPreferences.getInstance(getContext()).getSelectGeqId();
            // Outside the super-effect layout the stored preset always reaches the chart.
            if (!superEffect || TorreRaPreferences.getInstance(getContext()).getSelectSpeffectId() == 4) {
                applyPreset(selectedGeqId);
            }
            // Runs after the stored preset, so a cached id takes effect last and wins.
            applyCachedSpEffect();
        }

    }


    /**
     * 检查并应用缓存的 SPEffect GEQ 值。
     */
    private void applyCachedSpEffect() {
        if (cachedSpEffectId != -100) {
            Log.d(
                    "GeqPreference",
                    "checkGeqViewStatus cacheSPEffectGeqId = " + cachedSpEffectId);
            int cacheGeqPreference = cachedSpEffectId;
            // geqView is set by now, so this call applies the id and does not cache it again.
            setSpEffectGeq(cacheGeqPreference);
            // Cleared afterwards so the cached id is applied only once.
            cachedSpEffectId = -100;
        }
    }

    /**
     * GEQ 视图接口。
     */
    public interface GeqBandListener {

        /**
         * 设置频段变化监听器。
         *
         * @param geqChangeListener 监听器实例。
         */
        void setGeqChangeListener(GeqView.GeqChangeListener geqChangeListener);

        /**
         * 设置 SPEffect GEQ 变化监听器。
         *
         * @param listener 监听器实例。
         */
        void setSPEffectGeqChangeListener(SPEffectGeqView.OnGainChangeStartListener listener);

        /**
         * 设置频段增益。
         *
         * @param effectId 效果 ID。
         * @param gains    增益数组。
         */
        void setBandGains(int effectId, float[] gains);

        /**
         * 设置视图上显示的频段增益。
         *
         * @param effectId 效果 ID。
         * @param gains    增益数组。
         */
        void setBandGainsForView(int effectId, float[] gains);
    }
}
