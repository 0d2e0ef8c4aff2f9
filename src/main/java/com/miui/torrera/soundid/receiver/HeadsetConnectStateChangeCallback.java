/*
 * Receives headset events from HeadsetConBroadCastReceiver; each method has an empty default, so
 * implementers override only the events they need.
 */
package com.miui.torrera.soundid.receiver;

public interface HeadsetConnectStateChangeCallback {
    default void onBTConnectStateChange(String headsetName, int state) {
    }

    ;

    default void onWiredHeadsetConnectStateChange(int state) {
    }

    ;

    default void onActiveDeviceChange(String headseetName) {
    }

    ;

    default void onStopMusic() {
    }

    ;
}
