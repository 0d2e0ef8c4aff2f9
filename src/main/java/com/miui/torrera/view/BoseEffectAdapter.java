/*
 * Shows a fixed number of effect items, each a rounded image with a label, and keeps at most one
 * of them selected. A tap on an item view, or on its image, which forwards the click, calls
 * selectPosition, then the external listener, then posts a spoken announcement. selectPosition
 * repaints the old and new visible holders directly instead of notifying the adapter, so it needs
 * setRecyclerView first. bindView applies the same selected or unselected look when holders are
 * bound later. Item 0 uses the classic images and every other item the balance images, each in a
 * day or night variant.
 */
package com.miui.torrera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.torrera.R;

import app.audio.AudioUtils;

public class BoseEffectAdapter extends RecyclerView.Adapter {

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    private OnItemClickListener listener;
    private final LayoutInflater inflater;
    private final TypedArray attributes;
    private final String[] labels;
    private final int count;
    private final Context context;
    private int selectedPosition = -1;
    private miuix.recyclerview.widget.RecyclerView recyclerView;

    public class BoseEffectViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout container;
        ImageView image;
        TextView text;

        BoseEffectViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container_layout);
            image = view.findViewById(R.id.bose_select_image);
            image.setSoundEffectsEnabled(false);
            text = view.findViewById(R.id.bose_select_text);

            // 圆角处理
            float radius = getContext().getResources().getDisplayMetrics().density * 16f;
            image.setClipToOutline(true);
            image.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });

            view.setOnClickListener(v -> onItemClicked(v));
            // Forwarding the image's click to the item view sends both through the same
            // onItemClicked path.
            image.setOnClickListener(v -> view.performClick());

            // The container neither takes clicks nor focus, so the item view, which carries the
            // content description, handles both.
            container.setClickable(false);
            container.setFocusable(false);
        }

        private void announceSelected(View view) {
            // 播报选中状态
            final String text1 = getContext().getString(R.string.dolby_dax_geq_select_selected_talkback);
            final String text2 = text.getText().toString();
            view.announceForAccessibility(text1 + "," + text2);
        }

        private void onItemClicked(View view) {
            // If the holder is no longer bound this is -1, the same value that means "nothing
            // selected", and it is passed to selectPosition and the listener unchanged.
            int position = getBindingAdapterPosition();
            selectPosition(position);

            if (getListener() != null) {
                getListener().onItemClick(view, position);
            }

            // Posting runs the announcement after the current click handling, so it comes after
            // the repaint done by selectPosition.
            view.post(() -> announceSelected(view));
        }
    }

    /**
     * count becomes getItemCount, and labels is indexed by position, so it needs at least count
     * entries.
     */
    public BoseEffectAdapter(Context context, TypedArray attributes, String[] labels, int count) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.attributes = attributes;
        this.labels = labels;
        this.count = count;
    }

    // 供 ViewHolder 使用的监听器
    OnItemClickListener getListener() { return listener; }

    // 暴露给小内部类使用的 Context
    Context getContext() { return context; }

    // 根据选中状态与深色模式刷新图片
    private void updateCheckImage(ImageView imageView, int position) {
        // With selectedPosition at -1 no position matches, so every item gets its unchecked image.
        boolean isSelected = (selectedPosition == position);
        boolean isDark = AudioUtils.isNightMode(context);

        if (position == 0) {
            imageView.setImageResource(isSelected ?
                    (isDark ? R.drawable.classic_checked_dark : R.drawable.classic_checked) :
                    (isDark ? R.drawable.classic_unchecked_dark : R.drawable.classic_unchecked));
        } else {
            imageView.setImageResource(isSelected ?
                    (isDark ? R.drawable.balance_checked_dark : R.drawable.balance_checked) :
                    (isDark ? R.drawable.balance_unchecked_dark : R.drawable.balance_unchecked));
        }
    }

    public void bindView(BoseEffectViewHolder holder, int position) {
        holder.text.setText(labels[position]);
        // 选中项显示边框
         if (position == selectedPosition) {
            holder.container.setForeground(context.getDrawable(R.drawable.bose_effect_image_border));
            holder.itemView.setContentDescription(labels[position] + "," + context.getString(R.string.dolby_dax_geq_select_selected_talkback));
        } else {
            holder.container.setForeground(null);
            holder.itemView.setContentDescription(labels[position] + "," + context.getString(R.string.dolby_dax_geq_select_not_selected_talkback) + "," + context.getString(R.string.dolby_dax_geq_select_click_tip_talkback));
        }
        updateCheckImage(holder.image, position);
    }

    @Override
    public BoseEffectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.bose_effect_item, parent, false);
        BoseEffectViewHolder holder = new BoseEffectViewHolder(view);
        return holder;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setRecyclerView(miuix.recyclerview.widget.RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return this.count;
    }

    /**
     * A repeat of the current selection returns early. The new index is stored even with no
     * RecyclerView set, so a later bind still shows it.
     */
    public void selectPosition(int position) {
        if(position==selectedPosition)
            return;
        int oldPosition = selectedPosition;
        selectedPosition = position;
        if (recyclerView == null)
            return;

        // 局部更新旧选中的 Item
        RecyclerView.ViewHolder oldVh = recyclerView.findViewHolderForAdapterPosition(oldPosition);
        if (oldVh instanceof BoseEffectViewHolder) {
            BoseEffectViewHolder old = (BoseEffectViewHolder) oldVh;
            old.container.setForeground(null);
            old.itemView.setContentDescription(old.text.getText() + "," + context.getString(R.string.dolby_dax_geq_select_not_selected_talkback) + "," + context.getString(R.string.dolby_dax_geq_select_click_tip_talkback));
            updateCheckImage(old.image, oldPosition);
        }

        // 局部更新新选中的 Item
        RecyclerView.ViewHolder newVh = recyclerView.findViewHolderForAdapterPosition(position);
        if (newVh instanceof BoseEffectViewHolder) {
            BoseEffectViewHolder anew = (BoseEffectViewHolder) newVh;
            anew.container.setForeground(context.getDrawable(R.drawable.bose_effect_image_border));
            anew.itemView.setContentDescription(anew.text.getText() + "," + context.getString(R.string.dolby_dax_geq_select_selected_talkback));
            updateCheckImage(anew.image, position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates BoseEffectViewHolder.
        bindView((BoseEffectViewHolder)holder, position);
    }
}
