/*
 * Keeps one started HandlerThread per tag in a static map guarded by the class lock, so every
 * caller acquiring the same tag shares one Looper. Each acquire must be paired with one release.
 * The creator's acquire counts as the first holder, and releasing an unknown or already freed tag
 * does nothing.
 */
package app.looper;

import android.os.HandlerThread;
import android.os.Looper;
import android.util.ArrayMap;

import java.util.Map;

/**
 * Shares one started HandlerThread per name, reference-counted across acquire/release calls.
 */
public abstract class HandlerThreadPool {
    private static final class PoolEntry {
        final HandlerThread thread;
        int refCount = 1;

        PoolEntry(String name) {
            thread = new HandlerThread(name);
            thread.start();
        }
    }

    private static final Map entries = new ArrayMap();

    public static synchronized Looper acquire(String tag) {
        PoolEntry entry = (PoolEntry) entries.get(tag);
        if (entry == null) {
            entry = new PoolEntry(tag);
            entries.put(tag, entry);
        } else {
            entry.refCount++;
        }
        // HandlerThread.getLooper waits until the new thread has prepared its looper, so callers
        // always get a usable Looper.
        return entry.thread.getLooper();
    }

    public static synchronized void release(String tag) {
        PoolEntry entry = (PoolEntry) entries.get(tag);
        // The thread is quit only when the last holder releases it.
        if (entry != null && --entry.refCount == 0) {
            entries.remove(tag);
            entry.thread.quitSafely();
        }
    }
}
