// Stand-in for the vendor's miuix animation library: velocity of tracked values, in units per
// second, from the samples of the last 100 ms.
package miuix.animation.utils;

import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.Deque;

public class VelocityMonitor {

    private static final long WINDOW_MS = 100L;
    private static final int MAX_SAMPLES = 10;

    private final Deque<long[]> times = new ArrayDeque<>();
    private final Deque<float[]> samples = new ArrayDeque<>();

    public void update(float... values) {
        long now = SystemClock.uptimeMillis();
        times.addLast(new long[]{now});
        samples.addLast(values.clone());
        while (times.size() > MAX_SAMPLES || (times.size() > 2
                && now - times.peekFirst()[0] > WINDOW_MS)) {
            times.removeFirst();
            samples.removeFirst();
        }
    }

    public float getVelocity(int index) {
        if (samples.size() < 2) {
            return 0f;
        }
        float[] first = samples.peekFirst();
        float[] last = samples.peekLast();
        long dt = times.peekLast()[0] - times.peekFirst()[0];
        if (dt <= 0 || index >= first.length || index >= last.length) {
            return 0f;
        }
        return (last[index] - first[index]) * 1000f / dt;
    }

    public void clear() {
        times.clear();
        samples.clear();
    }
}
