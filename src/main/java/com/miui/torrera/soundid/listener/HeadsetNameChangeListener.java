/*
 * Single callback that receives a headset's new name when it changes.
 */
package com.miui.torrera.soundid.listener;

public interface HeadsetNameChangeListener {
    void onHeadsetNameChange(String headsetName);
}
