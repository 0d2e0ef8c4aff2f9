/*
 * Holds a set of listeners and calls an IListenerNotifier on each of them. While a notification
 * runs, calls to add or remove listeners are buffered and applied in endNotify, so the HashSet is
 * not changed during its iteration.
 */
package miuix.animation.listener;

import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Listener manager.
 */
public class ListenerManager<T> {
    protected Set<T> mListeners;
    private Set<T> mAddList;
    private Set<T> mDeleteList;
    /**
     * Set between beginNotify and endNotify; it routes add and remove calls to the buffers and
     * blocks nested notification.
     */
    private boolean mIsNotify;

    public ListenerManager() {
        mListeners = new HashSet<>();
        mAddList = new HashSet<>();
        mDeleteList = new HashSet<>();
    }

    public void addListener(T listener) {
        if (mIsNotify) {
            mAddList.add(listener);
        } else {
            mListeners.add(listener);
        }
    }

    void removeListeners(T... listeners) {
        if (mIsNotify) {
            // With no arguments, every current listener is copied into the delete buffer, so all
            // of them are removed once the notification ends.
            mDeleteList.addAll(listeners.length > 0 ? Arrays.asList(listeners) : mListeners);
        } else {
            // no listener specified, remove all listeners.
            if (listeners.length > 0) {
                mListeners.removeAll(Arrays.asList(listeners));
            } else {
                mListeners.clear();
            }
        }
    }

    public Collection<T> getListeners() {
        return mListeners;
    }

    /**
     * Notify an event occurred.
     *
     * @param notifier notifier
     */
    void notifyListeners(IListenerNotifier notifier) {
        // avoid nested call.
        if (mIsNotify) {
            // A notification started from inside a listener is dropped, not queued.
            return;
        }
        beginNotify();
        for (T listener : mListeners) {
            try {
                notifier.doNotify(listener);
            } catch (Exception e) {
                // A listener that throws is logged and skipped; the rest of the listeners are
                // still notified.
                Log.w(TAG, "notify failed, %s", e);
            }
        }
        endNotify();
    }

    /**
     * Call at start of notify. This flag avoid nested call or concurrent call.
     */
    private void beginNotify() {
        mIsNotify = true;
    }

    /**
     * Call at end of notify.
     */
    private void endNotify() {
        mIsNotify = false;
        // Buffered adds are applied before buffered removes, so a listener that is both added and
        // removed during one notification ends up removed.
        mListeners.addAll(mAddList);
        mAddList.clear();
        mListeners.removeAll(mDeleteList);
        mDeleteList.clear();
    }

    private static final String TAG = "ListenerManager";
}
