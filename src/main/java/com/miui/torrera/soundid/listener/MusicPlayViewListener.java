package com.miui.torrera.soundid.listener;

import android.widget.SeekBar;

public interface MusicPlayViewListener {
    void onSeekBarStopTrackingTouch(SeekBar seekBar);

    void onSetStopState(int type, boolean isSuc);

    void onSetStartState(int type);

    /**
     * This is the only optional callback; the other three must be implemented.
     */
    default void onSeekBarStartTrackingTouch() {

    }
}
