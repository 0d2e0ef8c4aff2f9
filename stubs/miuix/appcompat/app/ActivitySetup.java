// Stand-in for the vendor's miuix UI library: a call that activities make on themselves right
// after super.onCreate. What the library does there is not visible from the app's code (the
// callers read nothing back), so the stand-in changes nothing on the activity.
package miuix.appcompat.app;

import android.app.Activity;

public final class ActivitySetup {
    private ActivitySetup() {
    }

    public static void apply(Activity activity) {
    }
}
