/*
 * Preference row holding a seek bar whose progress changes, whether from the user or from code,
 * are reported as volume values to a VolumeListener. Enabled state and progress are cached in
 * fields, so they can be set before the row's view exists and are applied on every bind.
 * setSeekBarEnabled also updates a bar that is already bound.
 */
package com.miui.torrera.mihearingassist.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;

import com.miui.torrera.R;

public class HearingSeekBarPreference extends SeekBarPreference {

    VolumeListener volumeListener;

    /**
     * This value is applied only at the next bind, because setSeekBarProgress does not move a bar
     * that is already bound.
     */
    private int seekBarProgress;

    private boolean seekBarEnabled;

    private miuix.androidbasewidget.widget.SeekBar seekBar;

    public HearingSeekBarPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor sets the layout containing the ha_seekbar_volume view that
        // onBindViewHolder looks up and casts.
        setLayoutResource(R.layout.hearing_volume_seekbar_preference);
    }

    public HearingSeekBarPreference(@NonNull Context context) {
        super(context);
    }

    public void setSeekBarEnabled(boolean seekBarEnabled) {
        this.seekBarEnabled = seekBarEnabled;
        if (seekBar != null)
            seekBar.setEnabled(seekBarEnabled);
    }

    public void setSeekBarProgress(int seekBarProgress) {
        this.seekBarProgress = seekBarProgress;
    }

    public void setVolumeListener(VolumeListener volumeListener) {
        this.volumeListener = volumeListener;
    }

    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        // super is not called here. The bar is found and rewired on every bind, and the reference
        // is kept for setSeekBarEnabled.
        seekBar = (miuix.androidbasewidget.widget.SeekBar) holder.findViewById(R.id.ha_seekbar_volume);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        // The listener is attached before setProgress, so restoring a cached progress that differs
        // from the bar's current value also reports it to the volume listener.
        seekBar.setProgress(seekBarProgress);
        seekBar.setEnabled(seekBarEnabled);

    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Every change is reported, whatever the value of fromUser.
            if (volumeListener != null)
                volumeListener.onVolumeChanged(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    public interface VolumeListener {
        void onVolumeChanged(int volume);
    }
}
