package com.miui.torrera.soundid.listener;

import android.widget.SeekBar;

public interface MusicPlayViewListener {
    void onSeekBarStopTrackingTouch(SeekBar seekBar);

    void onSetStopState(int type, boolean isSuc);

    void onSetStartState(int type);

    /**
     * A playing view stopped because the other one started; toggled tells that the effect is
     * switched rather than stopped.
     */
    void onSwitchEffect(int type, boolean byUser, boolean toggled);

    /**
     * This is the only optional callback; the other three must be implemented.
     */
    default void onSeekBarStartTrackingTouch() {

    }
}
