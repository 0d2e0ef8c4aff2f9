/*
 * Callbacks for playback events (start, restart, stop, finish, progress and audio focus changes);
 * each one defaults to doing nothing.
 */
package com.miui.torrera.soundid.controller;

public interface AudioTrackControlListener {
    default void onStart(String playTag) {}
    default void onStop() {}
    default void onFinish() {}
    default void onRestart(String playTag) {};
    default void onProgress(int process, String timeText) {}
    default void onFocusLoss() {}
    default void onFocusGain() {}
}
