// Stand-in for the vendor's miuix animation library: ease curves turned into an
// android.animation interpolator and duration.
package miuix.animation.utils;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.Arrays;

public class EaseManager {

    /** A damped spring; factors are the damping ratio and the response time in seconds. */
    public static final int SPRING = -2;
    /** A straight line; the factor is the duration in milliseconds. */
    public static final int LINEAR = 1;

    private static final long DEFAULT_DURATION = 300L;

    public static EaseStyle getStyle(int style, float... factors) {
        return new EaseStyle(style, factors);
    }

    public static class EaseStyle {
        public final int style;
        public final float[] factors;

        EaseStyle(int style, float... factors) {
            this.style = style;
            this.factors = factors == null ? new float[0] : Arrays.copyOf(factors, factors.length);
        }

        public long getDuration() {
            if (style == LINEAR && factors.length > 0) {
                return (long) factors[0];
            }
            if (style == SPRING) {
                double omega = omega();
                double damping = damping();
                // Time until the oscillation envelope falls below 1/1000 of the distance.
                return Math.max(1L, Math.round(Math.log(1000) / (Math.min(damping, 1.0) * omega) * 1000));
            }
            return DEFAULT_DURATION;
        }

        public TimeInterpolator getInterpolator() {
            if (style == LINEAR) {
                return new LinearInterpolator();
            }
            if (style == SPRING) {
                final double omega = omega();
                final double damping = damping();
                final double seconds = getDuration() / 1000.0;
                return fraction -> {
                    if (fraction >= 1f) {
                        return 1f;
                    }
                    double t = fraction * seconds;
                    if (damping < 1.0) {
                        double wd = omega * Math.sqrt(1 - damping * damping);
                        double envelope = Math.exp(-damping * omega * t);
                        return (float) (1 - envelope * (Math.cos(wd * t)
                                + damping / Math.sqrt(1 - damping * damping) * Math.sin(wd * t)));
                    }
                    return (float) (1 - Math.exp(-omega * t) * (1 + omega * t));
                };
            }
            return new DecelerateInterpolator();
        }

        private double damping() {
            return factors.length > 0 && factors[0] > 0 ? factors[0] : 1.0;
        }

        private double omega() {
            double response = factors.length > 1 && factors[1] > 0 ? factors[1] : 0.3;
            return 2 * Math.PI / response;
        }
    }
}
