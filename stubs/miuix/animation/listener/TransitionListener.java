// Stand-in for the vendor's miuix animation library: callbacks of one animation run.
// Every method does nothing here; listeners override the ones they need.
package miuix.animation.listener;

import miuix.animation.property.IIntValueProperty;

public class TransitionListener {

    /** The run has started. */
    public void onBegin(Object tag) {
    }

    /** The run reached its end values. */
    public void onComplete(Object tag) {
    }

    /** The run was stopped before its end, by a newer run or by Folme.clean. */
    public void onCancel(Object tag) {
    }

    /**
     * A new int value, with its velocity in units per second. fromUpdate is true for a frame of a
     * running animation and false for a value set at once (setTo).
     */
    public void onUpdate(Object tag, IIntValueProperty property, int value, float velocity,
                         boolean fromUpdate) {
    }
}
