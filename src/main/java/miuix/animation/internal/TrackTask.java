/*
 * Follows a target's position by sampling properties 0 and 1 on each doTrack call. It skips
 * sampling while AnimRunner reports that the target is animating. Each new position goes into a
 * VelocityMonitor, and the computed x and y velocities are written back to the target. Tracking
 * stops by itself when the position stays still, or when samples stop coming, for STILL_THRESHOLD
 * milliseconds. start must be called so that AnimRunner schedules the task.
 */
package miuix.animation.internal;

import android.os.SystemClock;

import miuix.animation.IAnimTarget;
import miuix.animation.utils.VelocityMonitor;

/**
 * Track target object animation (location animation).
 */
public class TrackTask {

    IAnimTarget mTarget;
    private boolean mStarted;
    /**
     * Milliseconds of stillness, or of gap since the last recorded move, after which tracking
     * ends.
     */
    private static final long STILL_THRESHOLD = 500L;

    private float mPrevX, mPrevY;
    private long mStillTime, mLastEventTime;
    private VelocityMonitor mTracker;
    private float[] mVelocity;

    TrackTask(IAnimTarget target) {
        // Seeding with MAX_VALUE makes a first sample at an ordinary position count as a move, so
        // it is recorded.
        mPrevX = mPrevY = Float.MAX_VALUE;
        mTracker = new VelocityMonitor();
        mVelocity = new float[2];
        mTarget = target;
    }

    boolean isTracking() {
        return mStarted;
    }

    /**
     * Registers the task with AnimRunner and starts it; AnimRunner is then the one that drives
     * doTrack.
     */
    void start() {
        mStarted = true;
        AnimRunner.getInst().addTask(mTarget, this);
        AnimRunner.getInst().start();
    }

    void stop() {
        mStarted = false;
    }

    void doTrack() {
        if (!canProceed()) return;
        trackLocation(mTarget);
    }

    public float[] getVelocity() {
        // Returns one array that is reused on every call, so callers must copy the values to keep
        // them; MAX_VALUE marks a missing tracker.
        mVelocity[0] = mVelocity[1] = Float.MAX_VALUE;
        if (mTracker != null) {
            mVelocity[0] = mTracker.getVelocity(0);
            mVelocity[1] = mTracker.getVelocity(1);
        }
        return mVelocity;
    }

    protected void trackLocation(IAnimTarget target) {
        float toX = AnimObject.getAnimValue(target, 0);
        float toY = AnimObject.getAnimValue(target, 1);

        long curTime = SystemClock.uptimeMillis();
        // Example of a still position: a sample at 1000 ms sets mStillTime to 1000, and a sample
        // at 1500 ms within one unit ends tracking because 1500 - 1000 >= 500. Example of a move:
        // if the last event was at 1000 ms and the next move comes at 1600 ms, the gap is over 500
        // and tracking ends instead of recording the move.
        if (isSame(toX, mPrevX) && isSame(toY, mPrevY)) {
            if (mStillTime != 0 && curTime - mStillTime >= STILL_THRESHOLD) {
                // not move for some time, end track
                endTrack(target);
            } else {
                mStillTime = mStillTime == 0 ? curTime : mStillTime;
            }
        } else if (mLastEventTime > 0 && curTime - mLastEventTime > STILL_THRESHOLD) {
            // not move for some time, end track
            endTrack(target);
        } else {
            // A real move clears the still timer and makes this position the reference for the
            // next comparison.
            mStillTime = 0;
            mPrevX = toX;
            mPrevY = toY;
            mLastEventTime = curTime;
            // record location for track
            trackEvent(target, toX, toY);
        }
    }

    private boolean isSame(float value, float value2) {
        // Positions less than one unit apart count as unchanged.
        return Math.abs(value2 - value) < 1f;
    }

    /** Feed a location into the tracker and update the target's velocities. */
    void trackEvent(IAnimTarget target, float x, float y) {
        mTracker.update(x, y);
        float[] velocity = getVelocity();
        AnimObject.updateVelocity(target, 0, velocity[0]);
        AnimObject.updateVelocity(target, 1, velocity[1]);
    }

    /**
     * Feeds the current position once more so the final velocity is written, then clears the
     * timers and the tracker so that a later start begins fresh.
     */
    private void endTrack(IAnimTarget target) {
        trackEvent(target, AnimObject.getAnimValue(target, 0), AnimObject.getAnimValue(target, 1));
        resetTime();
        mTracker.clear();
        stop();
    }

    private void resetTime() {
        mLastEventTime = 0;
        mStillTime = 0;
    }

    private boolean canProceed() {
        return !AnimRunner.getInst().isAnimRunning(mTarget);
    }
}
