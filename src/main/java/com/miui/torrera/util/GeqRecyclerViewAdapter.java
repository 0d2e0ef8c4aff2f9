/*
 * Shows a row of equalizer presets, each an image from a TypedArray and a label from a string
 * array, and marks one as selected. A tap on an item's image selects it through setSelect, which
 * redraws only the old and new positions, then passes the position to the optional
 * ItemClickListener. Callers can also move the selection directly with setSelect.
 */
package com.miui.torrera.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.torrera.R;

import miuix.animation.Folme;

public class GeqRecyclerViewAdapter extends RecyclerView.Adapter<GeqRecyclerViewAdapter.ViewHolder> {
    private final static String TAG = "GeqRecyclerViewAdapter";
    private TypedArray mData;
    /**
     * Item count is supplied apart from the arrays; it must not exceed the length of either, since
     * both are indexed by position.
     */
    private int mCount;
    private final String[] mText;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Starts at 0, so the first item shows as selected until setSelect picks another.
     */
    private int mSelect;


    public GeqRecyclerViewAdapter(Context mContext, TypedArray data, String[] items, int mCount) {
        this.mContext = mContext;
        this.mInflater = LayoutInflater.from(mContext);
        this.mData = data;
        this.mCount = mCount;
        mText = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.dax_geq_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each bind resets the border and hides the tick before marking the selected position,
        // because recycled holders may still show an earlier selection.
        holder.mGeqImage.setImageDrawable(mData.getDrawable(position));
        holder.mGeqImage.setContentDescription(mText[position]);
        holder.mGeqImage.setBackground(mContext.getDrawable(R.drawable.audio_visual_image_border_null));
        holder.mGeqText.setText(mText[position]);
        holder.mGeqSelectIcon.setVisibility(View.GONE);

        if (position == mSelect) {
            holder.mGeqImage.setBackground(mContext.getDrawable(R.drawable.audio_visual_image_border));
            holder.mGeqSelectIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mCount;
    }

    public void setSelect(int id) {
        Log.i(TAG, "select id: " + id);
        // Redraws only the two affected items. Going from 0 to 2 notifies position 0, stores 2,
        // then notifies position 2, so binding clears item 0 and marks item 2. Passing the current
        // id does nothing.
        if (id != mSelect) {
            notifyItemChanged(mSelect);
            mSelect = id;
            notifyItemChanged(id);
        }
    }

    ItemClickListener mClickListener;

    /**
     * Non-static, so clicks can reach the adapter's setSelect and mClickListener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView mGeqImage;
        TextView mGeqText;
        ImageView mGeqSelectIcon;

        ViewHolder(View itemView) {
            super(itemView);
            mGeqImage = itemView.findViewById(R.id.geq_select_image);
            // Only the image takes clicks, not the label. Folme adds a tinted touch feedback to
            // the same image.
            mGeqImage.setOnClickListener(this);
            Folme.useAt(mGeqImage).touch()
                    .setTint(100, 0, 0, 0)
                    .handleTouchOf(mGeqImage);
            mGeqText = itemView.findViewById(R.id.geq_select_text);
            mGeqSelectIcon = itemView.findViewById(R.id.geq_select_icon);
        }

        @Override
        public void onClick(View view) {
            // The selection is stored and redraw requested before the listener runs, so the
            // listener sees the new position as selected.
            setSelect(getAdapterPosition());
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // callback for item clicks
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
