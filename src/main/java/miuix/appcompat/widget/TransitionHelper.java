/*
 * Picks and runs a panel transition, a fade when animated is true and otherwise a slide. start
 * runs the transition with an end listener and then drops it. startWithListener keeps it in the
 * field, so cancel can stop it and later calls reuse it whatever animated is.
 */
package miuix.appcompat.widget;

import android.view.View;

import transition.FadeTransition;
import transition.SlideTransition;
import transition.Transition;

import miuix.appcompat.app.AppDialogHelper;

public class TransitionHelper {
    private Transition animator;
    private boolean enabled = false;

    public void cancel() {
        Transition transition = this.animator;
        if (transition != null) {
            transition.cancel();
        }

    }

    public void start(View panelView, boolean animated, View dialogView, OnEndListener endListener) {
        // A transition kept by startWithListener is reused here even if animated differs, then
        // cleared.
        if (this.animator == null) {
            if (animated) {
                this.animator = new FadeTransition();
            } else {
                this.animator = new SlideTransition();
            }
        }

        this.animator.start(panelView, dialogView, endListener);
        this.animator = null;
    }

    public void startWithListener(View panelView, View dialogView, boolean animated, boolean gonePanel, AppDialogHelper.TransitionCallback listener) {
        if (this.animator == null) {
            if (animated) {
                this.animator = new FadeTransition();
            } else {
                // Only a slide built here gets the current enabled flag; setEnabled does not reach
                // one already kept.
                this.animator = new SlideTransition();
                ((SlideTransition)this.animator).setEnabled(this.enabled);
            }
        }

        this.animator.startWithListener(panelView, dialogView, gonePanel, listener);
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    public interface OnEndListener {
        void end();
    }
}
