/*
 * Static helpers that slide a view horizontally by animating its TRANSLATION_X with Folme. Most of
 * them first snap the translation to a start value with setTo and then animate to the end state.
 * slideOutToLeftWithConfig instead starts from wherever the view currently is. A null config falls
 * back to the style 0 ease config. createConfigWithCallback builds an ease config and can attach a
 * listener that runs a callback once when the animation ends or is cancelled.
 */
package ui.slide;

import android.view.View;

import miuix.animation.Folme;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.property.ViewProperty;
import miuix.animation.utils.EaseManager;

public abstract class SlideAnimator {
    public static void slideInFromLeft(View view) {
        slideInFromLeftWithConfig(view, null);
    }

    /**
     * The start offset is a fixed -200 whatever the view's width, and the view ends at 0.
     */
    public static void slideInFromLeftWithConfig(View view, AnimConfig config) {
        AnimState state = new AnimState().add(ViewProperty.TRANSLATION_X, 0);
        Folme.useAt(view).state().setTo(ViewProperty.TRANSLATION_X, -200).to(state, config == null ? createConfigWithCallback(0, null) : config);
    }

    public static void slideInFromRight(View view) {
        slideInFromRightWhenAttached(view, null);
    }

    /**
     * The start offset uses the view's width, which is only meaningful once the view is attached.
     * A detached view queues the runnable until it is attached, instead of animating from a width
     * of 0.
     */
    public static void slideInFromRightWhenAttached(View view, AnimConfig config) {
        if (view.isAttachedToWindow()) {
            slideInFromRightNow(view, config);
        } else {
            view.post(new Runnable() {
                @Override
                public void run() {
                    slideInFromRightNow(view, config);
                }
            });
        }
    }

    private static void slideInFromRightNow(View view, AnimConfig config) {
        AnimState state = new AnimState().add(ViewProperty.TRANSLATION_X, 0.0);
        Folme.useAt(view).state().setTo(ViewProperty.TRANSLATION_X, view.getWidth()).to(state, config == null ? getDefaultAnimConfig() : config);
    }

    public static AnimConfig getDefaultAnimConfig() {
        return createConfigWithCallback(0, null);
    }

    public static void slideOutToLeft(View view) {
        slideOutToLeftWithConfig(view, null);
    }

    /**
     * With no setTo, the slide starts from the current translation, so an interrupted slide-in
     * reverses smoothly toward -200.
     */
    public static void slideOutToLeftWithConfig(View view, AnimConfig config) {
        AnimState state = new AnimState().add(ViewProperty.TRANSLATION_X, -200.0);
        Folme.useAt(view).state().to(state, config == null ? createConfigWithCallback(0, null) : config);
    }

    /**
     * The width is read now, so an unmeasured view with width 0 snaps to 0 and shows no motion.
     */
    public static void slideOutToRight(View view, AnimConfig config) {
        int width = view.getWidth();
        AnimState state = new AnimState().add(ViewProperty.TRANSLATION_X, width);
        Folme.useAt(view).state().setTo(ViewProperty.TRANSLATION_X, 0).to(state, config == null ? getDefaultAnimConfig() : config);
    }

    /**
     * Styles 1 and 2 differ from each other only in the second ease parameter; any other style,
     * including 0, uses the default.
     */
    private static AnimConfig createEaseConfig(int style) {
        AnimConfig config = new AnimConfig();

        switch (style) {
            case 1:
                config.setEase(EaseManager.getStyle(-2, 0.85f, 0.3f));
                break;
            case 2:
                config.setEase(EaseManager.getStyle(-2, 0.95f, 0.3f));
                break;
            default:
                config.setEase(EaseManager.getStyle(-2, 1f, 0.46f));
        }

        return config;
    }

    public static AnimConfig createConfigWithCallback(int style, final Runnable callback) {
        final AnimConfig config = createEaseConfig(style);

        if (null != callback) {
            // Runs the callback once when the animation ends or is cancelled
            config.addListeners(new TransitionListener() {
                @Override
                public void onCancel(Object target) {
                    super.onCancel(target);
                    if (null != callback) {
                        callback.run();
                    }
                    // Removing the listener after its first run stops the same config from firing
                    // the callback again when it is reused.
                    config.removeListeners(this);
                }

                @Override
                public void onComplete(Object target) {
                    super.onComplete(target);
                    if (null != callback) {
                        callback.run();
                    }
                    config.removeListeners(this);
                }
            });
        }

        return config;
    }
}
