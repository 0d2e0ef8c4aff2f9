/*
 * Binds a fixed number of image cells to a RecyclerView, taking each cell's pictures from a
 * two-column Drawable table. Column 0 is drawn normally, and column 1 is drawn with a border for
 * the one selected index. setSelect changes that index and rebinds every cell. Each cell's
 * ViewHolder forwards taps, with the adapter position, to the registered ItemClickListener.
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

public class ImageRecyclerViewAdapter extends RecyclerView.Adapter<ImageRecyclerViewAdapter.ViewHolder> {
    private static final String TAG = "ImageRecyclerViewAdapter";

    /**
     * The item count comes from the constructor, not from data.length, so it must not exceed the
     * number of rows in mData.
     */
    private int mCount;
    private LayoutInflater mInflater;
    private Drawable[][] mData;
    private Context mContext;
    /**
     * Defaults to 0, so the first cell shows as selected until setSelect is called.
     */
    private int mSelect;

    public ImageRecyclerViewAdapter(Context context, Drawable[][] data, int count) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.mCount = count;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.audio_visual_list_raw, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Drawable drawable = mData[position][0];
        holder.imageView.setImageDrawable(drawable);
        // The description is the style string plus a number counted from 1, so position 0 gets the
        // suffix 1.
        holder.imageView.setContentDescription(mContext.getString(R.string.music_headset_audio_visual_style) + (position + 1));
        // Cleared on every bind because a recycled view may still carry the border from a
        // previously selected position.
        holder.imageView.setBackground(null);
        if (position == mSelect) {
            holder.imageView.setImageDrawable(mData[position][1]);
            holder.imageView.setBackground(mContext.getDrawable(R.drawable.audio_visual_image_border));
        }
    }

    @Override
    public int getItemCount() {
        return mCount;
    }

    public void setSelect(int id) {
        mSelect = id;
        Log.i(TAG, "select id: " + id);
        // Rebinding all items clears the border from the old selection as well as drawing the new
        // one.
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;

        ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.img_list_raw);
            // Adds a touch tint effect to the image through Folme.
            Folme.useAt(imageView).touch().setTint(100f, 0f, 0f, 0f).handleTouchOf(imageView);
            imageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mClickListener != null) {
                mClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    ItemClickListener mClickListener;

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

}
