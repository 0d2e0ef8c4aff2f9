/*
 * A preference row that hosts the music-sample list. On its first bind it builds a
 * MusicSelectAdapter from three resource arrays and picks a grid or list layout. It forwards stop,
 * release and click-lock calls to that adapter. The adapter exists only after the first bind, so
 * callers must set the listener before that bind.
 */
package com.miui.torrera.soundid.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.miui.torrera.R;

import app.audio.AudioUtils;

import miuix.recyclerview.widget.RecyclerView;

import preference.dialog.ExtendedDialogCallbacks;

public class SoundIdMusicSelectPreference extends Preference implements ExtendedDialogCallbacks {
    /**
     * Handed to the adapter only when it is created in onBindViewHolder; setting it after that
     * does not reach the existing adapter.
     */
    MusicSelectAdapter.OnItemSelectListener listener;
    RecyclerView recyclerView;
    private MusicSelectAdapter adapter;

    public SoundIdMusicSelectPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SoundIdMusicSelectPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.sound_id_music_type_select_view);
    }

    /**
     * Does nothing before the first bind, because no adapter exists yet.
     */
    public void releaseMusic() {
        Log.d("SoundIdMusicSelectPrefe", "releaseMusic: ");
        if (adapter != null) {
            adapter.releaseTrack();
        }
    }

    public void setListener(MusicSelectAdapter.OnItemSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isTouchAnimationEnabled() {
        return false;
    }

    /**
     * Relies on the adapter, so it must only be called after the preference has been bound once.
     */
    public void setClickLocked(boolean clickLocked) {
        adapter.setClickLocked(clickLocked);
    }

    public void stopMusic() {
        Log.d("SoundIdMusicSelectPrefe", "stopMusic: ");
        if (adapter != null) {
            adapter.stopPlayback(false);
        }
    }

    public void onBindViewHolder(PreferenceViewHolder preferenceViewHolder) {
        super.onBindViewHolder(preferenceViewHolder);
        // Posted to the view's queue, so the padding is cleared after this bind returns.
        preferenceViewHolder.itemView.post(() -> preferenceViewHolder.itemView.setPadding(0, 0, 0, 0));
        // The list and adapter are built on the first bind only; later binds reuse them, keeping
        // selection and playback intact.
        if (recyclerView == null) {
            recyclerView = (RecyclerView) preferenceViewHolder.findViewById(R.id.music_select_items);
            TypedArray obtainTypedArray = getContext().getResources().obtainTypedArray(R.array.soundid_music_select_image);
            String[] textArray = getContext().getResources().getStringArray(R.array.soundid_music_select_text);
            String[] textDetails = getContext().getResources().getStringArray(R.array.soundid_music_select_text_detail);
            // The first three detail strings are format patterns filled with fixed integers, so
            // the array needs at least three entries.
            textDetails[0] = String.format(textDetails[0], 16);
            textDetails[1] = String.format(textDetails[1], 29);
            textDetails[2] = String.format(textDetails[2], 45);
            // The item count comes from the title array, so the image and detail arrays must be at
            // least as long.
            adapter = new MusicSelectAdapter(getContext(), obtainTypedArray, textArray, textDetails, textArray.length);
            if (listener != null) {
                adapter.setListener(listener);
            }
            // Two columns on a tablet when the display is rotated, a single list otherwise
            if (AudioUtils.isTablet() && AudioUtils.isDisplayRotated((Activity) getContext())) {
                recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            } else {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
            recyclerView.setAdapter(adapter);
            // Keeps as many off-screen views as there are items, so rows are cached rather than
            // rebound when scrolled back.
            recyclerView.setItemViewCacheSize(textArray.length);
            recyclerView.setHasFixedSize(true);
        }
    }

    @Override
    public boolean isDialogEnabled() {
        return false;
    }
}
