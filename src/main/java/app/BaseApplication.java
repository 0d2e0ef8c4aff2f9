package app;

import android.app.Application;

/**
 * Base of the app's Application class. It adds nothing to Application; subclasses extend
 * onCreate() and call up to it.
 */
public abstract class BaseApplication extends Application {
}
