/*
 * Keeps one AnimObject per animation target in a static registry and offers static helpers that
 * read and write a target's values and velocities through its FloatProperty objects. getObject
 * creates the record on first use and registers the target with AnimRunner on every call.
 * getTargets lists the valid targets and drops the invalid ones. While getTargets is iterating,
 * sInIteration is set and removals are queued in sDelSet, so the registry is never changed during
 * that loop.
 */
package miuix.animation.internal;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import miuix.animation.IAnimTarget;
import miuix.animation.property.FloatProperty;
import miuix.animation.property.IIntValueProperty;
import miuix.animation.utils.ConcurrentWeakHashMap;

public class AnimObject {

    /**
     * Registry from target to its AnimObject; getObject adds entries, while getTargets and
     * removeObject remove them.
     */
    private static ConcurrentWeakHashMap<IAnimTarget, AnimObject> sRecords
            = new ConcurrentWeakHashMap<>();
    /**
     * Targets waiting for removal; filled while sInIteration is true and emptied at the end of
     * getTargets.
     */
    private static Set<IAnimTarget> sDelSet = new HashSet<>();
    private static CopyOnWriteArrayList<IAnimTarget> sTargetList = new CopyOnWriteArrayList<>();
    /**
     * Shared record returned for a null target, so getObject never returns null.
     */
    private static final AnimObject sDummy = new AnimObject(null);
    /**
     * True only inside the key loop of getTargets; removeObject reads it to decide between queuing
     * and removing at once.
     */
    private static boolean sInIteration;

    /**
     * Clears tmp, then fills it with each registered target whose isValid() is true; invalid
     * targets are queued and removed from the registry afterwards.
     */
    public static void getTargets(Collection<IAnimTarget> tmp) {
        sInIteration = true;
        sTargetList.clear();
        tmp.clear();
        for (IAnimTarget target : sRecords.getKeys(sTargetList)) {
            if (!target.isValid()) {
                sDelSet.add(target);
            } else {
                tmp.add(target);
            }
        }
        sInIteration = false;
        // Removal waits until the key loop has ended, so the loop never sees the registry change
        // under it; this also flushes targets queued by removeObject during the loop.
        for (IAnimTarget target : sDelSet) {
            sRecords.remove(target);
        }
        sDelSet.clear();
    }

    public static void removeObject(IAnimTarget target) {
        if (sInIteration) {
            sDelSet.add(target);
        } else {
            sRecords.remove(target);
        }
    }

    /**
     * A non-null target gets its existing record, or a new one that is stored; a null target gets
     * sDummy and is not passed to AnimRunner.
     */
    public static AnimObject getObject(IAnimTarget target) {
        AnimObject animObj;
        if (target != null) {
            animObj = sRecords.get(target);
            if (animObj == null) {
                animObj = new AnimObject(target);
                sRecords.put(target, animObj);
            }

            // Runs on every call, not only when the record is new.
            AnimRunner.getInst().addWrapper(target);
        } else {
            animObj = sDummy;
        }
        return animObj;
    }

    public static void updateVelocity(IAnimTarget object, int property, double velocity) {
        FloatProperty info = object.getProperty(property);
        object.setVelocity(info, velocity);
    }

    public static void updateVelocity(IAnimTarget object, FloatProperty property, double velocity) {
        object.setVelocity(property, velocity);
    }

    public static double getVelocity(IAnimTarget object, int property) {
        FloatProperty info = object.getProperty(property);
        return object.getVelocity(info);
    }

    public static double getVelocity(IAnimTarget object, FloatProperty property) {
        return object.getVelocity(property);
    }

    static void setAnimValue(IAnimTarget object, int property, float value) {
        FloatProperty info = object.getProperty(property);
        setAnimValue(object, info, value);
    }

    public static void setAnimValue(IAnimTarget object, FloatProperty property, float value) {
        if (property != null) {
            object.setValue(property, value);
        }
    }

    /**
     * The property must implement IIntValueProperty, otherwise the cast throws ClassCastException;
     * a null property is ignored.
     */
    public static void setAnimIntValue(IAnimTarget object, FloatProperty property, int value) {
        if (property != null) {
            object.setIntValue((IIntValueProperty) property, value);
        }
    }

    public static float getAnimValue(IAnimTarget object, int property) {
        FloatProperty info = object.getProperty(property);
        return getAnimValue(object, info);
    }

    /**
     * A null property gives Float.MAX_VALUE instead of a value, so callers must treat MAX_VALUE as
     * "no value".
     */
    public static float getAnimValue(IAnimTarget object, FloatProperty property) {
        if (property != null) {
            return object.getValue(property);
        }
        return Float.MAX_VALUE;
    }

    /**
     * Any property that is not an IIntValueProperty, null included, gives Integer.MAX_VALUE.
     */
    public static int getAnimIntValue(IAnimTarget object, FloatProperty property) {
        if (property instanceof IIntValueProperty) {
            return object.getIntValue((IIntValueProperty) property);
        }
        return Integer.MAX_VALUE;
    }

    private IAnimTarget mTarget;

    private AnimObject(IAnimTarget target) {
        mTarget = target;
    }

    public IAnimTarget getTarget() {
        return mTarget;
    }
}
