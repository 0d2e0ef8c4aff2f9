/*
 * Names five headset states as plain constants with no attached data.
 */
package app.sound2;

public enum HeadsetState {
    STATUS_NO_READY,
    STATUS_READY,
    STATUS_START,
    STATUS_STOP,
    STATUS_SWITCH
}
