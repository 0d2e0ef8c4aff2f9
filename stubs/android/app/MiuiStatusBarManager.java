// Stand-in for the vendor framework's android.app.MiuiStatusBarManager: keeps the status-bar
// prompts applied by tag until they are cleared. Nothing is drawn; there is no vendor status bar.
package android.app;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MiuiStatusBarManager {
    private static final Map<String, MiuiStatusBarState> STATES = new HashMap<>();

    public static void applyState(Context context, MiuiStatusBarState state) {
        synchronized (STATES) {
            STATES.put(state.getTag(), state);
        }
    }

    public static void clearState(Context context, String tag) {
        synchronized (STATES) {
            STATES.remove(tag);
        }
    }
}
