/*
 * Lists a fixed number of equalizer presets as an image with a label, and marks one as selected
 * with a border background, a visible check icon and a matching spoken description. Selection
 * starts at item 0, since the int field defaults to 0. A tap on an item's image updates the
 * selection through setSelectedPosition, which notifies the old and new positions so onBindItem
 * redraws just those two, and then tells the listener. The drawables and talkback strings are
 * loaded once in the constructor and shared by all holders.
 */
package com.miui.torrera.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.torrera.R;

import miuix.animation.Folme;

public class GeqAdapter extends RecyclerView.Adapter {

    public interface GeqItemClickListener {
        void onItemClick(View v, int position);
    }

    private int selectedPosition;
    GeqItemClickListener listener;
    private LayoutInflater inflater;
    private final Drawable[] images;
    private int count;
    private final String[] labels;
    private final Drawable selectedBackground;
    private final Drawable unselectedBackground;
    private final String selectedDesc;
    private final String notSelectedDesc;
    private final String clickTipDesc;

    public class GeqViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ConstraintLayout container;
        ImageView image;
        TextView text;
        ImageView icon;

        GeqViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.geq_layout);
            image = view.findViewById(R.id.geq_select_image);
            image.setOnClickListener(this);
            // Folme gives the image press feedback driven by its own touches.
            Folme.useAt(image).touch().clearTintColor().handleTouchOf(image);
            text = view.findViewById(R.id.geq_select_text);
            icon = view.findViewById(R.id.geq_select_icon);
        }

        @Override
        public void onClick(View v) {
            // Only the image has this click listener. getAdapterPosition is read separately for
            // the selection and for the listener.
            GeqAdapter.this.setSelectedPosition(getAdapterPosition());
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * images and labels are indexed by position and need at least count entries.
     */
    public GeqAdapter(Context context, Drawable[] images, String[] labels, int count) {
        inflater = LayoutInflater.from(context);
        this.images = images;
        this.count = count;
        this.labels = labels;
        selectedBackground = AppCompatResources.getDrawable(context, R.drawable.audio_visual_image_border);
        unselectedBackground = AppCompatResources.getDrawable(context, R.drawable.audio_visual_image_border_null);
        selectedDesc = context.getString(R.string.dolby_dax_geq_select_selected_talkback);
        notSelectedDesc = context.getString(R.string.dolby_dax_geq_select_not_selected_talkback);
        clickTipDesc = context.getString(R.string.dolby_dax_geq_select_click_tip_talkback);
    }

    /**
     * Each bind first resets to the unselected look and then applies the selected one, so recycled
     * holders keep no stale border or icon. The image's description is only the label, while the
     * container's adds the selected or not-selected state and, when unselected, a tap hint.
     */
    public void onBindItem(GeqViewHolder holder, int position) {
        holder.image.setImageDrawable(images[position]);
        holder.image.setContentDescription(labels[position]);
        holder.image.setBackground(unselectedBackground);
        holder.text.setText(labels[position]);
        holder.icon.setVisibility(View.GONE);
        if (position == selectedPosition) {
            holder.image.setBackground(selectedBackground);
            holder.icon.setVisibility(View.VISIBLE);
            String description = holder.text.getText() + "," + selectedDesc;
            holder.container.setContentDescription(description);
        } else {
            String description = holder.text.getText() + "," + notSelectedDesc + "," + clickTipDesc;
            holder.container.setContentDescription(description);
        }
    }

    @Override
    public GeqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.dax_geq_item, parent, false);
        GeqViewHolder holder = new GeqViewHolder(view);
        return holder;
    }

    public void setListener(GeqItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int selectedPosition) {
        Log.i("GeqRecyclerViewAdapter", "select id: " + selectedPosition);
        // Repeating the current index does nothing. The old position is notified before the field
        // changes and the new one after, and both calls only schedule rebinds that read the new
        // value. Example: moving from 0 to 3 rebinds item 0 as unselected and item 3 as selected.
        if (selectedPosition != this.selectedPosition) {
            notifyItemChanged(this.selectedPosition);
            this.selectedPosition = selectedPosition;
            notifyItemChanged(selectedPosition);
        }
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates GeqViewHolder.
        onBindItem((GeqViewHolder)holder,position);
    }
}
