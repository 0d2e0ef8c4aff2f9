// Stand-in for the MiSight SDK's event class (imported as event.MiSightEvent by the SDK's
// com.miui.misight.mievent.MiSight): an event id with string parameters; getParaList() gives the
// parameters as a JSON object string.
package event;

import org.json.JSONException;
import org.json.JSONObject;

public class MiSightEvent {
    private final int id;
    private final JSONObject params = new JSONObject();

    public MiSightEvent(int id) {
        this.id = id;
    }

    public MiSightEvent addParam(String key, String value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public int getId() {
        return id;
    }

    public String getParaList() {
        return params.toString();
    }
}
