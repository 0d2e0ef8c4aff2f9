/*
 * Shows a fixed number of music samples in a RecyclerView and plays the tapped sample through an
 * AudioTrackController, marking the playing row with a border and an animated wave. mSelect holds
 * the one selected row, or -1 when none. setSelect, the focus-loss listener, pauseMusic and
 * stopMusic change mSelect and call notifyItemChanged so onBindViewHolder redraws the old and new
 * rows. The constructor registers a receiver for AUDIO_BECOMING_NOISY that calls stopMusic, so the
 * owner must call unregisterReceiver when done. The item click listener hears of taps, pauses and
 * stops, with the flag true only when a tap picks a new row.
 */
package com.miui.torrera.soundid.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.torrera.R;
import com.miui.torrera.soundid.controller.AudioTrackControlListener;
import com.miui.torrera.soundid.controller.AudioTrackController;
import com.miui.torrera.soundid.util.SoundIdConfig;
import com.miui.torrera.soundid.util.Status;

import miuix.animation.Folme;

public class MusicSelectRecyclerViewAdapter extends RecyclerView.Adapter<MusicSelectRecyclerViewAdapter.ViewHolder> {
    static final String TAG = "MusicSelectRecyclerView";
    /**
     * Receives the tapped index and whether it became the new selection (true) or was a repeat tap
     * that cleared it (false); pauseMusic and stopMusic pass -1 and false.
     */
    public interface ItemClickListener {
        void onItemClick(int i, boolean z);
    }

    /**
     * Row count reported to RecyclerView; mData, mText and mTextDetail must each hold at least
     * this many entries, since onBindViewHolder indexes them by position without bounds checks.
     */
    private final int mCount;

    private final TypedArray mData;

    private final LayoutInflater mInflater;

    private final String[] mText;
    private final String[] mTextDetail;
    private ItemClickListener mClickListener;
    final Context mContext;
    /**
     * Index of the playing row, or -1 when nothing is selected; at most one row is marked at a
     * time.
     */
    int mSelect;
    AudioTrackController mAudioTrackController;

    public MusicSelectRecyclerViewAdapter(Context context, TypedArray data, String[] text, String[] textDetail, int count) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.mCount = count;
        this.mText = text;
        this.mTextDetail = textDetail;
        this.mSelect = -1;
        // The receiver field is set by its initializer before this constructor body runs, so a
        // built receiver is registered here.
        initBroadcastReceiver();
        // Starts with a controller for the entry at index 0; setSelect sets the chosen entry's
        // file path before each playback.
        this.mAudioTrackController = new AudioTrackController(this.mContext, SoundIdConfig.musicTypeFileMap.get(0));
        // On audio focus loss this stops a running track and clears the mark on the playing row,
        // but unlike pauseMusic it does not call the item click listener.
        AudioTrackControlListener audioTrackControlListener = new AudioTrackControlListener() {
            @Override
            public void onFocusLoss() {
                if (MusicSelectRecyclerViewAdapter.this.mAudioTrackController != null && MusicSelectRecyclerViewAdapter.this.mAudioTrackController.getStatus() == Status.STATUS_START) {
                    MusicSelectRecyclerViewAdapter.this.mAudioTrackController.stop(true);
                }
                int pre = MusicSelectRecyclerViewAdapter.this.mSelect;
                MusicSelectRecyclerViewAdapter.this.mSelect = -1;
                MusicSelectRecyclerViewAdapter.this.notifyItemChanged(pre);
            }
        };
        // The listener is attached to a controller only in setSelect, just before each start.
        this.audioTrackControlListener = audioTrackControlListener;
    }

    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.media.AUDIO_BECOMING_NOISY");
        this.mContext.registerReceiver(this.mHeadSetReceiver, intentFilter);
    }

    // Stops playback when audio output becomes noisy (e.g. headphones unplugged).
    private final BroadcastReceiver mHeadSetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("MusicSelectRecyclerView", "onReceive, action=" + action);
            // stopMusic(false) does nothing unless the controller status is STATUS_START;
            // otherwise it stops, releases and clears the selection.
            if ("android.media.AUDIO_BECOMING_NOISY".equals(action)) {
                MusicSelectRecyclerViewAdapter.this.stopMusic(false);
            }
        }
    };
    AudioTrackControlListener audioTrackControlListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.mInflater.inflate(R.layout.sound_id_music_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.musicBgImage.setImageDrawable(this.mData.getDrawable(position));
        holder.musicText.setText(this.mText[position]);
        holder.musicDetailText.setText(this.mTextDetail[position]);
        // Rows are recycled, so the wave is stopped and hidden on every bind; otherwise a view
        // reused from the playing row would keep animating at another position.
        holder.musicWaveView.stopAnim();
        holder.musicWaveView.setVisibility(View.INVISIBLE);
        // Only the selected row gets the border and a running wave; the early return skips
        // clearing the background.
        if (position == this.mSelect) {
            holder.musicBgImage.setBackground(this.mContext.getDrawable(R.drawable.audio_visual_sound_id_music_border));
            holder.musicWaveView.setVisibility(View.VISIBLE);
            holder.musicWaveView.startAnim();
            return;
        }
        holder.musicBgImage.setBackground(null);
    }

    @Override
    public int getItemCount() {
        return this.mCount;
    }

    /**
     * Holds the views of one row; only the image takes taps, and it forwards them to setSelect.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView musicBgImage;
        TextView musicText;
        TextView musicDetailText;
        MusicWaveView musicWaveView;

        ViewHolder(View itemView) {
            super(itemView);
            this.musicBgImage = (ImageView) itemView.findViewById(R.id.music_select_image);
            this.musicBgImage.setOnClickListener(this);
            // Adds Folme touch feedback to the image.
            Folme.useAt(this.musicBgImage).touch().setTint(100.0f, 0.0f, 0.0f, 0.0f).handleTouchOf(this.musicBgImage);
            this.musicText = (TextView) itemView.findViewById(R.id.music_select_text);
            this.musicDetailText = (TextView) itemView.findViewById(R.id.music_select_text_detail);
            this.musicWaveView = (MusicWaveView) itemView.findViewById(R.id.waveView);
            this.musicWaveView.setTargetWaveHeight(80.0f);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the row is being removed or not yet laid out, so such a tap is
            // dropped.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            MusicSelectRecyclerViewAdapter.this.setSelect(position);
        }
    }

    /**
     * Toggles playback for a row. Example with mSelect 2: tapping row 4 calls the listener with
     * (4, true), refreshes rows 2 and 4, stops any running track and plays row 4's file; tapping
     * row 4 again calls (4, false), sets mSelect to -1, refreshes row 4 and stops the track.
     */
    public void setSelect(int index) {
        Log.i("MusicSelectRecyclerView", "select id: " + index + " select " + this.mSelect);
        ItemClickListener itemClickListener = this.mClickListener;
        if (itemClickListener != null) {
            // The listener is called before any state change; the flag is false when the tapped
            // row was already selected.
            itemClickListener.onItemClick(index, index != this.mSelect);
        }
        if (index != this.mSelect) {
            int i = this.mSelect;
            if (i != -1) {
                notifyItemChanged(i);
            }
            this.mSelect = index;
            notifyItemChanged(index);
            // A running track is stopped before the file is switched.
            AudioTrackController audioTrackController = this.mAudioTrackController;
            if (audioTrackController != null && audioTrackController.getStatus() == Status.STATUS_START) {
                this.mAudioTrackController.stop(true);
            }
            AudioTrackController audioTrackController2 = this.mAudioTrackController;
            // A new controller is built when none exists or its status is STATUS_NO_READY;
            // otherwise the current one is reused with a new file path.
            if (audioTrackController2 == null || audioTrackController2.getStatus() == Status.STATUS_NO_READY) {
                this.mAudioTrackController = new AudioTrackController(this.mContext, SoundIdConfig.musicTypeFileMap.get(index));
            }
            // Path, codec set-up, play tag and focus listener are all set before start is called.
            this.mAudioTrackController.setmFilePath(SoundIdConfig.musicTypeFileMap.get(index));
            this.mAudioTrackController.initMediaCodec();
            this.mAudioTrackController.setPlayTag("not_use_effect");
            this.mAudioTrackController.setAudioTrackControlListener(this.audioTrackControlListener);
            this.mAudioTrackController.start("not_use_effect");
            return;
        }
        // Repeat tap: clear the selection and stop the track, without releasing the controller.
        this.mSelect = -1;
        notifyItemChanged(index);
        AudioTrackController audioTrackController3 = this.mAudioTrackController;
        if (audioTrackController3 != null && audioTrackController3.getStatus() == Status.STATUS_START) {
            this.mAudioTrackController.stop(true);
        }
    }

    /**
     * Unregisters the receiver that the constructor registered. The owner calls it when its
     * screen is destroyed.
     */
    public void unregisterReceiver() {
        this.mContext.unregisterReceiver(this.mHeadSetReceiver);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    /**
     * Stops a running track and clears the selection while keeping the controller; when the status
     * is not STATUS_START nothing changes and the listener is not called. The listener gets (-1,
     * false) because mSelect is reset before the call.
     */
    public void pauseMusic(boolean sync) {
        AudioTrackController audioTrackController = this.mAudioTrackController;
        if (audioTrackController != null && audioTrackController.getStatus() == Status.STATUS_START) {
            this.mAudioTrackController.stop(sync);
            int pre = this.mSelect;
            this.mSelect = -1;
            notifyItemChanged(pre);
            ItemClickListener itemClickListener = this.mClickListener;
            if (itemClickListener != null) {
                itemClickListener.onItemClick(this.mSelect, false);
            }
        }
    }

    /**
     * Same as pauseMusic but also releases the controller after stopping; the next setSelect
     * reuses it unless its status is then STATUS_NO_READY.
     */
    public void stopMusic(boolean sync) {
        AudioTrackController audioTrackController = this.mAudioTrackController;
        if (audioTrackController != null && audioTrackController.getStatus() == Status.STATUS_START) {
            this.mAudioTrackController.stop(sync);
            this.mAudioTrackController.release();
            int pre = this.mSelect;
            this.mSelect = -1;
            notifyItemChanged(pre);
            ItemClickListener itemClickListener = this.mClickListener;
            if (itemClickListener != null) {
                itemClickListener.onItemClick(this.mSelect, false);
            }
        }
    }
}
