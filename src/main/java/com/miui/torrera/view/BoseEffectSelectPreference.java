/*
 * Presents a two-item effect picker that mirrors which of two audio effects EffectManager reports
 * as active, with a summary line beneath. refreshActiveEffect reads the manager and picks index 0
 * or 1. It updates the adapter and summary when they exist, and it always stores the index in
 * TorreRaPreferences. onBindViewHolder reads that stored index back, so the constructor's early
 * refresh is what lets the first bind show the live state. The list is set up only when the row
 * view changes. The summary's gravity is set in a posted task once its text is laid out, and that
 * task is cancelled on detach.
 */
package com.miui.torrera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.GridLayoutManager;

import com.miui.torrera.R;

import effect.EffectManager;

import preference.dialog.ExtendedDialogCallbacks;

import miuix.recyclerview.widget.RecyclerView;

import util.AttrUtils;

import app.audio.TorreRaPreferences;

public class BoseEffectSelectPreference extends Preference implements ExtendedDialogCallbacks {
    /**
     * Each refreshActiveEffect rewrites these flags. An effect counts as active only when it is
     * also enabled.
     */
    boolean dolbyEnabled;
    boolean torreraEnabled;
    boolean dolbyActive;
    boolean torreraActive;
    RecyclerView effectList;
    private BoseEffectAdapter effectAdapter;
    TextView summaryText;
    BoseEffectAdapter.OnItemClickListener effectSelectListener;

    /**
     * 待执行的摘要更新任务。
     */
    private Runnable pendingSummaryUpdate;

    /**
     * 用于查询音效状态的 EffectManager 实例。
     */
    private EffectManager effectManager;

    /**
     * 用于初始化资源等操作的 Context 对象。
     */
    private Context context;
    public BoseEffectSelectPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BoseEffectSelectPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setLayoutResource(R.layout.bose_effect_select_view);
        // The manager must be initialised before refreshActiveEffect queries it. No view is bound
        // yet at this point, so this refresh only writes the stored effect id.
        initEffectManager();
        refreshActiveEffect();
    }

    /**
     * 当 Preference 从界面分离时调用。
     * 移除尚未执行的摘要更新任务。
     */
    @Override
    public void onDetached() {
        super.onDetached();
        if (summaryText != null && pendingSummaryUpdate != null) {
            summaryText.removeCallbacks(pendingSummaryUpdate);
            pendingSummaryUpdate = null;
        }
    }

    private void updateSummaryGravity(TextView summaryText) {
        if (summaryText == null) {
            return;
        }
        // Cancelling the earlier queued task means repeated text changes leave one pending update,
        // not several.
        if (pendingSummaryUpdate != null) {
            summaryText.removeCallbacks(pendingSummaryUpdate);
        }
        // Line count is only known after the text is laid out, hence the posted task. Two or more
        // lines align to the start and a single line is centred. A detached view or missing layout
        // leaves gravity unchanged.
        pendingSummaryUpdate = () -> {
            if (summaryText.isAttachedToWindow()) {
                final Layout layout = summaryText.getLayout();
                if (layout != null) {
                    final int lineCount = layout.getLineCount();
                    if (lineCount > 1) {
                        summaryText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    } else {
                        summaryText.setGravity(Gravity.CENTER);
                    }
                }
            }
        };
        summaryText.post(pendingSummaryUpdate);
    }

    private void applyPadding(View preferenceView) {
        Context context = preferenceView.getContext();
        int end = AttrUtils.resolveDimensionPixelSize(context,
                R.attr.preferenceCardGroupMarginEnd);
        int start = AttrUtils.resolveDimensionPixelSize(context,
                R.attr.preferenceCardGroupMarginStart);
        // In right-to-left layouts the end margin goes on the left. For example, with start 16 and
        // end 24 pixels, an RTL row gets left 24 and right 16.
        boolean isRtl = preferenceView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int paddingLeft = isRtl ? end : start;
        int paddingRight = isRtl ? start : end;
        preferenceView.setPadding(paddingLeft, preferenceView.getPaddingTop(), paddingRight, preferenceView.getPaddingBottom());
    }

    private void initEffectManager() {
        effectManager = EffectManager.getInstance();
        effectManager.init(context);

    }

    public void refreshActiveEffect() {
        dolbyEnabled = effectManager.isEnabled(EffectManager.DOLBY_EFFECT);
        torreraEnabled = effectManager.isEnabled(EffectManager.TORRERA_EFFECT);
        dolbyActive = dolbyEnabled && effectManager.isActive(EffectManager.DOLBY_EFFECT);
        torreraActive = torreraEnabled && effectManager.isActive(EffectManager.TORRERA_EFFECT);
        Log.d("BoseEffectSelectPreference", "refreshActiveEffect Dolby: " + dolbyActive+" Torrera: "+torreraActive);
        // dolbyActive wins, so with both effects active the index is 0. With neither active it
        // also stays 0, which shows the classic summary.
        int effect = 0;
        //   0: 经典
        //   1: 均衡
        if (dolbyActive) {
            effect=0;
        } else if (torreraActive) {
            effect=1;
        }
        // The adapter and summary are null until the first bind, so a call from the constructor
        // skips straight to saving the index.
        if (effectAdapter != null) {
            effectAdapter.selectPosition(effect);
        }
        if (summaryText != null) {
            if (effect == 0) {
                summaryText.setText(context.getString(R.string.bose_effect_classic_summary));
            } else {
                summaryText.setText(context.getString(R.string.bose_effect_balance_summary));
            }
            updateSummaryGravity(summaryText);
        }
        TorreRaPreferences.getInstance(context).setBoseEffectId(effect);
    }

    public void setEffectSelectListener(BoseEffectAdapter.OnItemClickListener effectSelectListener) {
        this.effectSelectListener = effectSelectListener;
    }

    /**
     * effectAdapter exists only after the first bind, so this must not be called earlier.
     */
    public void setActiveEffect(int effect) {
        effectAdapter.selectPosition(effect);
    }

    @Override
    public boolean isTouchAnimationEnabled() {
        return false;
    }

    @Override
    public boolean isDialogEnabled() {
        return false;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View preferenceView = holder.itemView;
        // Padding is applied on every bind. Everything below runs only when the row view changes.
        applyPadding(preferenceView);
        // Comparing list instances detects a new or recycled row view. A repeated bind of the same
        // view skips all setup below.
        RecyclerView boundList = holder.itemView.findViewById(R.id.bose_select_effect);
        if (effectList != boundList) {
            effectList = boundList;
            summaryText = holder.itemView.findViewById(R.id.bose_select_text_summary);
            // One adapter is created for the first view and reused for later ones, so its
            // selection carries over. The click listener is handed over only here, so
            // setEffectSelectListener must be called before the first bind.
            if (effectAdapter == null) {
                TypedArray imageIds = getContext().getResources()
                        .obtainTypedArray(R.array.bose_effect_select_image);
                String[] names = getContext().getResources().getStringArray(R.array.bose_effect_select_text);
                effectAdapter = new BoseEffectAdapter(getContext(), imageIds, names, 2);
                if (effectSelectListener != null) {
                    effectAdapter.setListener(effectSelectListener);
                }
            }
            GridLayoutManager layoutManager = new GridLayoutManager(holder.itemView.getContext(), 2);
            effectList.setLayoutManager(layoutManager);
            float density = getContext().getResources().getDisplayMetrics().density;
            // This converts 2 dp to pixels with rounding; at density 2.75 that is 5.5 + 0.5 = 6.
            int spacing = (int)(2 * density + 0.5f);
            effectList.addItemDecoration(new androidx.recyclerview.widget.RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, androidx.recyclerview.widget.RecyclerView parent,
                        androidx.recyclerview.widget.RecyclerView.State state) {
                    // The first cell gets spacing on its right and the other cell on its left.
                    // That leaves a gap of twice spacing between the two columns and none at the
                    // outer edges.
                    int position = parent.getChildAdapterPosition(view);
                    if (position == 0) {
                        outRect.left = 0;
                        outRect.right = spacing;
                    } else {
                        outRect.left = spacing;
                        outRect.right = 0;
                    }
                }
            });

            effectList.setAdapter(effectAdapter);
            effectAdapter.setRecyclerView(effectList);
            effectList.setItemViewCacheSize(2);
            effectList.setHasFixedSize(true);
            // Reads the index saved by refreshActiveEffect, so a newly set-up view starts on the
            // current effect.
            int effect = TorreRaPreferences.getInstance(getContext()).getBoseEffectId();
            setActiveEffect(effect);
            if (summaryText != null) {
                if (effect == 0) {
                    summaryText.setText(getContext().getString(R.string.bose_effect_classic_summary));
                } else {
                    summaryText.setText(getContext().getString(R.string.bose_effect_balance_summary));
                }
                updateSummaryGravity(summaryText);
            }
        }
    }
}
