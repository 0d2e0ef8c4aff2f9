// Stand-in for the vendor framework's miui.mqsas.sdk.MQSEventManagerDelegate: the device quality
// service's event reporter. An event is written to the log only; nothing is sent anywhere.
package miui.mqsas.sdk;

import android.util.Log;

public class MQSEventManagerDelegate {
    private static final MQSEventManagerDelegate INSTANCE = new MQSEventManagerDelegate();

    public static MQSEventManagerDelegate getInstance() {
        return INSTANCE;
    }

    public void reportEventV2(String module, String info, String moduleId, boolean onlyWifi) {
        Log.d("MQSEventManager", "reportEventV2: " + module + " " + moduleId + " " + info);
    }
}
