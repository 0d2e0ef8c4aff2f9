/*
 * Shows a seek bar row and forwards each progress change to a registered listener as a volume
 * value. The owner first stores a starting value and the listener. onBindViewHolder then finds the
 * bar, attaches the forwarding listener and applies the stored value.
 */
package com.miui.torrera.transaudioient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;

import com.miui.torrera.R;

public class MiuiSeekBarPreference extends SeekBarPreference{

    private int progress;
    private miuix.androidbasewidget.widget.SeekBar seekBar;
    VolumeChangeListener volumeListener;

    /**
     * This ignores fromUser, so programmatic changes also reach volumeListener, including the
     * setProgress during bind. The listener must be set before the first change.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            volumeListener.onVolumeChanged(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    public MiuiSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.miui_volume_seekbar_preference);
    }

    public MiuiSeekBarPreference(Context context) {
        super(context);
    }

    /**
     * The value is only stored here. A bar that is already bound keeps its position until the next
     * bind.
     */
    public void setInitialProgress(int progress) {
        this.progress = progress;
    }

    public void setVolumeListener(VolumeChangeListener listener) {
        volumeListener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        seekBar = (miuix.androidbasewidget.widget.SeekBar) holder.findViewById(R.id.seekbar_volume);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        seekBar.setProgress(progress);
    }

    public interface VolumeChangeListener {
        void onVolumeChanged(int volume);
    }
}
