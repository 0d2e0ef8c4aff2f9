/*
 * Turns a fragment transition id into a FragmentAnimator whose two flags come from the matching
 * constant: enter versus exit first, forward versus backward second.
 */
package app.ui;

import android.animation.Animator;

import androidx.fragment.app.Fragment;

import animation.FragmentAnimator;
import app.resources.AnimIds;

public abstract class FragmentAnimators {

    public static Animator createFragmentAnimator(Fragment fragment, int transit) {
        if (transit == AnimIds.enterForward) {
            return new FragmentAnimator(fragment, true, true);
        } else if (transit == AnimIds.enterBackward) {
            return new FragmentAnimator(fragment, true, false);
        } else if (transit == AnimIds.exitForward) {
            return new FragmentAnimator(fragment, false, true);
        } else if (transit == AnimIds.exitBackward) {
            return new FragmentAnimator(fragment, false, false);
        } else {
            return null;
        }
    }
}
