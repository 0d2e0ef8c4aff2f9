// Stand-in for the vendor framework's android.media.MiuiXlog: the device quality-log channel.
// A message is written to the log only; nothing is sent anywhere.
package android.media;

import android.util.Log;

public class MiuiXlog {
    public MiuiXlog() {
    }

    /** Returns 0, the success code the callers expect. */
    public int miuiXlogSend(String message) {
        Log.d("MiuiXlog", "miuiXlogSend: " + message);
        return 0;
    }
}
