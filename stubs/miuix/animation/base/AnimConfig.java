// Stand-in for the vendor's miuix animation library: the ease and listeners of an animation run.
package miuix.animation.base;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import miuix.animation.listener.TransitionListener;
import miuix.animation.utils.EaseManager;

public class AnimConfig {

    private EaseManager.EaseStyle ease;
    // Copy-on-write: a listener may remove itself while being notified.
    private final List<TransitionListener> listeners = new CopyOnWriteArrayList<>();

    public AnimConfig setEase(EaseManager.EaseStyle ease) {
        this.ease = ease;
        return this;
    }

    public AnimConfig setEase(int style, float... factors) {
        return setEase(EaseManager.getStyle(style, factors));
    }

    public AnimConfig addListeners(TransitionListener... toAdd) {
        for (TransitionListener listener : toAdd) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        return this;
    }

    public AnimConfig removeListeners(TransitionListener... toRemove) {
        listeners.removeAll(Arrays.asList(toRemove));
        return this;
    }

    /** The ease set last, or null. */
    public EaseManager.EaseStyle getEase() {
        return ease;
    }

    public List<TransitionListener> getListeners() {
        return listeners;
    }
}
