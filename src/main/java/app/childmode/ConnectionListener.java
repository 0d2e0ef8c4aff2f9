/*
 * Audio connection callbacks with empty defaults, so implementers override only the events they
 * need.
 */
package app.childmode;

public interface ConnectionListener {

    default void onBecomingNoisy(){};

    default void onHeadsetPlugged(int plugState){};

    default void onConnectionStateChanged(String extraDevice, int btState){};

    default void onActiveDeviceChanged(String extraDevice){};
}
