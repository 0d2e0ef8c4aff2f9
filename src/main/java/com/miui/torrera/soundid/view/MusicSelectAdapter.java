/*
 * Shows a fixed list of music samples, each with an image, title and detail text, and plays the
 * tapped sample through one shared AudioTrackController. Tapping the playing sample again stops
 * it. The currently playing item is held in selectedPosition, which selectItem, stopPlayback and
 * the playback-finished callback all change and bindItem reads. Each change rebinds the affected
 * rows so the border and wave animation follow the selection. The constructor registers a
 * noisy-audio receiver, so releaseTrack must be called once when the adapter is no longer used.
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

import app.sound2.HeadsetState;
import app.sound2.SoundIdResources;

import com.miui.torrera.R;
import com.miui.torrera.soundid.controller.AudioTrackController;

import app.audio.AudioUtils;

import headset.HeadsetUtils;

import miuix.animation.Folme;

import com.miui.torrera.soundid.controller.AudioTrackControlListener;

public class MusicSelectAdapter extends RecyclerView.Adapter {
    final Context context;
    /**
     * Indexed by adapter position to supply each row's drawable, in the same order as titles and
     * details.
     */
    private final TypedArray typedArray;
    private final LayoutInflater inflater;
    /**
     * Reported as-is by getItemCount; titles, details and typedArray need at least this many
     * entries or bindItem indexes past their end.
     */
    private final int itemCount;
    // -1 means no item is selected
    int selectedPosition;
    private final String[] titles;
    private final String[] details;
    // Stops playback when the audio output is about to become noisy (e.g. headphones unplugged)
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("MusicSelectRecyclerView", "onReceive, action=" + action);
            if ("android.media.AUDIO_BECOMING_NOISY".equals(action)) {
                stopPlayback(false);
            }
        }
    };
    AudioTrackController trackController;
    /**
     * Checked only in MusicViewHolder.onClick; calling selectItem directly ignores it.
     */
    boolean clickLocked;
    /**
     * Attached to the controller on every new selection; when a sample finishes it stops the track
     * and clears the selection.
     */
    AudioTrackControlListener playbackCallback;
    private OnItemSelectListener listener;

    public MusicSelectAdapter(Context context, TypedArray typedArray, String[] textArray, String[] textDetails, int itemCount) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.typedArray = typedArray;
        this.itemCount = itemCount;
        titles = textArray;
        details = textDetails;
        selectedPosition = -1;
        registerNoisyReceiver();
        // Created up front with the first effect file; selectItem swaps in the asset for whichever
        // position is tapped.
        trackController = new AudioTrackController(context, SoundIdResources.effectFiles.get(0));
        playbackCallback = new AudioTrackControlListener() {
            @Override
            public void onFinish() {
                if (trackController != null) {
                    trackController.stop(true);
                }
                // Clearing the selection and rebinding the old row hides its border and wave once
                // the sample ends on its own.
                int prevSelected = selectedPosition;
                selectedPosition = -1;
                notifyItemChanged(prevSelected);
            }
        };
    }

    private void registerNoisyReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.media.AUDIO_BECOMING_NOISY");
        // Paired with unregisterReceiver in releaseTrack; the adapter keeps the receiver
        // registered for its whole life until then.
        context.registerReceiver(noisyReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    public void bindItem(MusicViewHolder musicViewHolder, int position) {
        musicViewHolder.imageView.setImageDrawable(typedArray.getDrawable(position));

        musicViewHolder.titleText.setText(titles[position]);

        musicViewHolder.detailText.setText(details[position]);

        // Views are recycled, so the wave is reset on every bind; otherwise a row reused from the
        // selected one would keep animating.
        musicViewHolder.waveView.stop();
        musicViewHolder.waveView.setVisibility(View.INVISIBLE);
        if (position == selectedPosition) {
            musicViewHolder.imageView.setBackground(context.getDrawable(R.drawable.audio_visual_sound_id_music_border));
            musicViewHolder.waveView.setVisibility(View.VISIBLE);
            musicViewHolder.waveView.start();
        } else {
            musicViewHolder.imageView.setBackground(null);
        }
    }

    public MusicViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new MusicViewHolder(inflater.inflate(R.layout.sound_id_music_item, viewGroup, false));
    }

    /**
     * Releases the controller and removes the receiver; the adapter should not play again
     * afterwards.
     */
    public void releaseTrack() {
        trackController.release();
        context.unregisterReceiver(noisyReceiver);
    }

    public void setListener(OnItemSelectListener itemSelectListener) {
        listener = itemSelectListener;
    }

    /**
     * Toggles the tapped row. The listener hears first, with selected true only for a new
     * position. For example, with row 2 playing, tapping 0 gives (0, true), rebinds rows 2 and 0,
     * and starts effect 0; tapping 2 again gives (2, false), clears the selection and stops.
     */
    public void selectItem(int position) {
        Log.i("MusicSelectRecyclerView", "select id: " + position + " select " + selectedPosition);
        if (listener != null) {
            listener.onItemSelected(position, position != selectedPosition);
        }
        if (position != selectedPosition) {
            int prevSelected = selectedPosition;
            if (prevSelected != -1) {
                notifyItemChanged(prevSelected);
            }
            selectedPosition = position;
            notifyItemChanged(position);

            // A missing controller, or one reporting STATUS_NO_READY, is replaced by a fresh one
            // for this position's file.
            if (trackController == null || trackController.getStatus() == HeadsetState.STATUS_NO_READY) {
                trackController = new AudioTrackController(context, SoundIdResources.effectFiles.get(position));
            }

            // Stops the previous sample before the asset is changed, so two samples never overlap.
            trackController.stopForSwitch();

            trackController.setAssetName(SoundIdResources.effectFiles.get(position));
            trackController.setCallback(playbackCallback);
            trackController.prepareAndStart("not_use_effect");
            return;
        }
        // The same row was tapped again, so it is deselected and playback stops.
        selectedPosition = -1;
        notifyItemChanged(position);

        if (trackController != null) {
            trackController.stop(true);
        }
    }

    public void setClickLocked(boolean clickLocked) {
        this.clickLocked = clickLocked;
    }

    public int getItemCount() {
        return itemCount;
    }

    /**
     * Does nothing when no row is selected. selectedPosition is reset before the listener call, so
     * the listener always receives (-1, false).
     */
    public void stopPlayback(boolean stopAudio) {
        if (trackController != null && selectedPosition != -1) {
            trackController.stop(stopAudio);
            int prevSelected = selectedPosition;
            selectedPosition = -1;
            notifyItemChanged(prevSelected);
            if (listener != null) {
                listener.onItemSelected(selectedPosition, false);
            }

        }
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((MusicViewHolder) viewHolder, position);
    }

    public interface OnItemSelectListener {
        void onItemSelected(int position, boolean selected);
    }

    /**
     * An inner class, so clicks can read the adapter's context and clickLocked and call
     * selectItem.
     */
    public class MusicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;
        TextView titleText;
        TextView detailText;
        MusicWaveView waveView;

        MusicViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.music_select_image);
            imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            imageView.setOnClickListener(this);

            Folme.useAt(imageView).touch().setTint(100.0F, 0.0F, 0.0F, 0.0F).handleTouchOf(imageView);

            titleText = itemView.findViewById(R.id.music_select_text);
            detailText = itemView.findViewById(R.id.music_select_text_detail);

            waveView = itemView.findViewById(R.id.waveView);
            waveView.setTargetWaveHeight(80.0F);

            // At large font scales the wave gets an 8dp bottom margin.
            if (AudioUtils.isLargeFontScale(context)) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) waveView.getLayoutParams();
                layoutParams.bottomMargin = (int) MusicWaveView.dpToPx(context, 8.0F);
                waveView.setLayoutParams(layoutParams);
            }
        }

        public void onClick(View view) {
            int position = getAdapterPosition();
            // A click acts only when unlocked, with a headset connected, and while the holder
            // still maps to an adapter position.
            if (!clickLocked && HeadsetUtils.isHeadsetConnected(context) && position != RecyclerView.NO_POSITION) {
                selectItem(position);
            }
        }
    }
}
