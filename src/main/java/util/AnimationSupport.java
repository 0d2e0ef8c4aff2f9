package util;

import android.animation.ValueAnimator;

/**
 * Tells whether the system plays animations.
 */
public abstract class AnimationSupport {

    /**
     * True when the user turned animations off (animator duration scale 0 in the developer or
     * accessibility settings).
     */
    public static boolean isAnimationDisabled() {
        return !ValueAnimator.areAnimatorsEnabled();
    }
}
