/*
 * Registers and unregisters views with a miuix action bar's inset handling for an activity. Each
 * method does nothing when the activity, the view or the activity's action bar is null.
 */
package app.audio;

import android.view.View;
import android.view.ViewGroup;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;

public abstract class InsetViewUtil {
    public static void attachInsetView(AppCompatActivity activity, View view, boolean insetContent) {
        ActionBar appCompatActionBar;
        if (activity != null && view != null && (appCompatActionBar = activity.getAppCompatActionBar()) != null) {
            appCompatActionBar.addInsetView(view);
            if (view instanceof ViewGroup) {
                ((ViewGroup) view).setClipToPadding(false);
            }
            if (insetContent) {
                activity.bindViewWithContentInset(view);
            }
        }
    }

    public static void bindInsetView(AppCompatActivity activity, View view) {
        attachInsetView(activity, view, true);
    }

    public static void detachInsetView(AppCompatActivity activity, View view) {
        ActionBar appCompatActionBar;
        if (activity != null && view != null && (appCompatActionBar = activity.getAppCompatActionBar()) != null) {
            // Only the action bar registration is removed here; no content-inset call is made.
            appCompatActionBar.removeInsetView(view);
        }
    }
}
