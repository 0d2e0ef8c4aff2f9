// Stand-in for the vendor's miuix animation library: an object whose properties are animated,
// with the velocity last recorded for each property.
package miuix.animation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import miuix.animation.property.FloatProperty;
import miuix.animation.property.IIntValueProperty;

public abstract class IAnimTarget<T> {

    private final Map<Object, Double> velocities = new ConcurrentHashMap<>();

    /** The animated object, or null once it is gone. */
    public abstract T getTargetObject();

    /** The property with the given index (0 and 1 are the x and y position). */
    public abstract FloatProperty<T> getProperty(int index);

    public boolean isValid() {
        return getTargetObject() != null;
    }

    public float getValue(FloatProperty<T> property) {
        T object = getTargetObject();
        return object == null ? Float.MAX_VALUE : property.getValue(object);
    }

    public void setValue(FloatProperty<T> property, float value) {
        T object = getTargetObject();
        if (object != null) {
            property.setValue(object, value);
        }
    }

    public int getIntValue(IIntValueProperty<T> property) {
        T object = getTargetObject();
        return object == null ? Integer.MAX_VALUE : property.getIntValue(object);
    }

    public void setIntValue(IIntValueProperty<T> property, int value) {
        T object = getTargetObject();
        if (object != null) {
            property.setIntValue(object, value);
        }
    }

    public double getVelocity(FloatProperty<T> property) {
        Double velocity = property == null ? null : velocities.get(property);
        return velocity == null ? 0.0 : velocity;
    }

    public void setVelocity(FloatProperty<T> property, double velocity) {
        if (property != null) {
            velocities.put(property, velocity);
        }
    }
}
