/*
 * Defines the contract that each layout variant fulfils for an activity. It covers attaching and
 * exposing the content view, reporting fold, large-screen and split state, following pause/resume
 * and attach/detach, and restyling the background. Through ModelStateListener, every
 * implementation also receives model load, error and release events. A static helper tests whether
 * a context is a multi-window AppCompatActivity.
 */
package app.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import miuix.appcompat.app.AppCompatActivity;

import ui.slide.ModelStateListener;
import ui.slide.SlideCallback;

public abstract class LayoutDelegate implements ModelStateListener {
    /**
     * Receives the activity's content view and returns the ViewGroup the implementation uses for
     * it; getContentView and getContentLayoutParams read back what was attached here.
     */
    public abstract ViewGroup attachContent(View contentView, boolean slideEnabled);

    public abstract View getContentView();

    public abstract ViewGroup.LayoutParams getContentLayoutParams();

    public abstract boolean isFolded();

    public abstract boolean isLargeScreen();

    public abstract boolean isSplitMode();

    public abstract void onAttach();

    public abstract void onDetach();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void setCallback(SlideCallback slideCallback);

    public abstract void setHideNavigation(boolean hide);

    public abstract void setSplitEnabled(boolean splitEnabled);

    public abstract void updateBackground(View windowBackground, boolean slideEffectEnabled);

    /**
     * True only for an AppCompatActivity that is in multi-window mode; any other context gives false.
     */
    public static boolean isAppCompatContext(Context context) {
        return (context instanceof AppCompatActivity) && ((AppCompatActivity) context).isInMultiWindowMode();
    }
}
