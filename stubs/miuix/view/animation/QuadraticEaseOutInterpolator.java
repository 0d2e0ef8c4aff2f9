// Stand-in for the vendor's miuix UI library: quadratic ease-out, f(t) = 1 - (1 - t)^2.
package miuix.view.animation;

import android.view.animation.Interpolator;

public class QuadraticEaseOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        return -t * (t - 2);
    }
}
