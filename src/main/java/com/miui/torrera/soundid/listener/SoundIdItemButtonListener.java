/*
 * Item callbacks: play receives a path, and detail receives an id.
 */
package com.miui.torrera.soundid.listener;

public interface SoundIdItemButtonListener {
    void onClickPlay(String path);
    void onClickDetail(String id);
}
