// Stand-in for the vendor analytics SDK's com.xiaomi.onetrack.OneTrack: an event is written to
// the log only; nothing is collected or sent anywhere.
package com.xiaomi.onetrack;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class OneTrack {
    public enum Mode {
        APP
    }

    private final Configuration configuration;

    private OneTrack(Configuration configuration) {
        this.configuration = configuration;
    }

    public static OneTrack createInstance(Context context, Configuration configuration) {
        return new OneTrack(configuration);
    }

    public void track(String eventName, Map<String, Object> params) {
        Log.d("OneTrack", configuration.getAppId() + " track " + eventName + " " + params);
    }
}
