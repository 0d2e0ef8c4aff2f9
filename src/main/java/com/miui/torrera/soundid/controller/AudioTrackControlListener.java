package com.miui.torrera.soundid.controller;

/**
 * Every callback defaults to a no-op, so implementers override only the events they need.
 */
public interface AudioTrackControlListener {
    default void onStart(String audioPath) {}
    default void onStop() {}
    default void onFinish() {}
    default void onRestart(String audioPath) {};
    default void onProgress(int process, String effectId) {}
    default void onFocusLoss() {}
    default void onFocusGain() {}
}
