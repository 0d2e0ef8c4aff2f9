// Stand-in for the vendor's miuix UI library: miuix.autodensity.AutoDensityConfig. init() records
// the application and whether it asks for density adaptation (IDensity); the stand-in keeps the
// display metrics as the system gives them, as on a screen that needs no adaptation.
package miuix.autodensity;

import android.app.Application;

public final class AutoDensityConfig {
    private static Application application;
    private static boolean adaptEnabled;

    private AutoDensityConfig() {
    }

    public static void init(Application app) {
        application = app;
        adaptEnabled = app instanceof IDensity && ((IDensity) app).shouldAdaptAutoDensity();
    }
}
