/*
 * Formats an event into one text command holding its id, the current time in whole seconds and its
 * parameter list, then hands its UTF-8 bytes to a native method.
 */
package com.miui.misight.mievent;

import android.util.Log;

import event.MiSightEvent;

import java.nio.charset.StandardCharsets;

public abstract class MiSight {
    /**
     * Send an event.
     *
     * @param misightEvent Event information.
     */
    public static void sendEvent(MiSightEvent misightEvent) {
        Log.d("MiSightSdk" + "MiSight:", " sendEvent id=" + misightEvent.getId());
        // Dividing milliseconds by 1000 truncates the time to whole seconds before it is appended
        // after -t.
        String event = "EventId " + misightEvent.getId() + " -t " + System.currentTimeMillis() / 1000
                + " -paraList " + misightEvent.getParaList();
        nativeSendEvent(event.getBytes(StandardCharsets.UTF_8));
    }

    private static native int nativeSendEvent(byte[] event);

    static {
        // Runs when the class initializes, so the mievent library is loaded before any
        // nativeSendEvent call.
        System.loadLibrary("mievent");
    }
}
