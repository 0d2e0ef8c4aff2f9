/*
 * Abstract coroutine-style collector: collect obtains one iterator from the source and passes it,
 * with the continuation, to the subclass's collectFrom; subclasses also supply emit.
 */
package app.flow2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import java.util.Iterator;

public abstract class SequenceCollector {

    // Passes the suspend marker through unchanged, otherwise completes with the unit value.
    public final Object collect(ElementSource source, Continuation continuation) {
        Object result = collectFrom(source.iterator(), continuation);
        // Any result from collectFrom other than the suspend marker is discarded and replaced by
        // the unit value.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }

    public abstract Object emit(Object value, Continuation continuation);

    public abstract Object collectFrom(Iterator iterator, Continuation continuation);
}
