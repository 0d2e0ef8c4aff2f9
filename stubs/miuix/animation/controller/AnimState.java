// Stand-in for the vendor's miuix animation library: a set of end values for properties.
package miuix.animation.controller;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import miuix.animation.property.FloatProperty;

public class AnimState {

    private final Object tag;
    private final Map<FloatProperty<?>, Double> values = new LinkedHashMap<>();

    public AnimState() {
        this(null);
    }

    public AnimState(String tag) {
        this.tag = tag;
    }

    /** Sets the end value of a property; adding the same property again replaces its value. */
    public AnimState add(FloatProperty<?> property, double value) {
        values.put(property, value);
        return this;
    }

    /** The name given at construction, or null; listeners receive it as their tag. */
    public Object getTag() {
        return tag;
    }

    /** The end values, in the order they were first added. */
    public Map<FloatProperty<?>, Double> getValues() {
        return Collections.unmodifiableMap(values);
    }
}
