/*
 * Sets up the app's Application object and turns on automatic display density adjustment through
 * the miuix density library.
 */
package com.miui.torrera;

import android.util.Log;

import app.BaseApplication;

import miuix.autodensity.AutoDensityConfig;
import miuix.autodensity.IDensity;

public class TorreRaApplication extends BaseApplication implements IDensity {

    public TorreRaApplication() {
        Log.d("com.miui.torrera", "TorreRaApplication() ...");
    }

    @Override
    public boolean shouldAdaptAutoDensity() {
        // Always true, so auto-density applies to every screen.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after the base application has finished its own setup.
        AutoDensityConfig.init(this);
    }
}
