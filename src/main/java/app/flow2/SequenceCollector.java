package app.flow2;

import coroutine.Continuation;
import intrinsics.CoroutineSuspend;
import value.UnitValue;

import java.util.Iterator;

/**
 * Drains an ElementSource through collectFrom and reports either suspension or completion.
 */
public abstract class SequenceCollector {

    // Passes the suspend marker through unchanged, otherwise completes with the unit value.
    public final Object collect(ElementSource source, Continuation continuation) {
        Object result = collectFrom(source.iterator(), continuation);
        // Identity check against the one shared marker; any other result, null included, becomes
        // the unit value.
        if (result == CoroutineSuspend.suspended()) {
            return result;
        }
        return UnitValue.INSTANCE;
    }

    public abstract Object emit(Object value, Continuation continuation);

    public abstract Object collectFrom(Iterator iterator, Continuation continuation);
}
