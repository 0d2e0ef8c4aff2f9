/*
 * Supplies a RecyclerView with itemCount image rows. Each row is drawn from a pair of drawables:
 * index 0 for a normal row, and index 1 with a border background for the row at selectedPosition.
 * A tap on a row's image reports the adapter position to the registered OnItemClickListener.
 * setSelectedPosition moves the highlight by rebinding every row.
 */
package com.miui.torrera;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import miuix.animation.Folme;

public class AudioVisualAdapter extends RecyclerView.Adapter {
    /**
     * Indexed as images[position][state], so each row needs both index 0 and index 1. itemCount
     * must not exceed images.length, since bindImage reads images[position] for every position up
     * to itemCount.
     */
    private Drawable[][] images;
    private Context context;
    /**
     * Starts at 0, so the first row shows as selected before any call to setSelectedPosition.
     */
    private int selectedPosition;
    private int itemCount;
    private LayoutInflater inflater;

    public AudioVisualAdapter(Context context, Drawable[][] images, int itemCount) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.images = images;
        this.itemCount = itemCount;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.audio_visual_list_raw, parent, false);
        return new ImageViewHolder(view);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindImage((ImageViewHolder) holder, position);
    }

    /**
     * The normal drawable and a null background are set first because holders are recycled;
     * without this reset, a row reused from the selected one would keep its border. The content
     * description appends position + 1, so row 0 reads as the style string followed by 1.
     */
    public void bindImage(ImageViewHolder holder, int position) {
        Drawable image = images[position][0];
        holder.imageView.setImageDrawable(image);
        holder.imageView.setContentDescription(context.getString(R.string.music_headset_audio_visual_style) + (position + 1));
        holder.imageView.setBackground(null);
        if (position == selectedPosition) {
            holder.imageView.setImageDrawable(images[position][1]);
            holder.imageView.setBackground(context.getDrawable(R.drawable.audio_visual_image_border));
        }
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        Log.i("ImageRecyclerViewAdapter", "select id: " + this.selectedPosition);
        // Rebinds every row, so the previous selection loses its border as the new one gains it.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;

        ImageViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.img_list_raw);
            // Adds a touch tint to the image; the click listener set next is what reports taps.
            Folme.useAt(imageView).touch().setTint(100.0F, 0.0F, 0.0F, 0.0F).handleTouchOf(imageView);
            imageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while the layout is updating,
                // and it is passed on as it is.
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
