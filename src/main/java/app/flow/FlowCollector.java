/*
 * Receiver that accepts values through emit, taking a continuation so the call can suspend.
 */
package app.flow;

import kotlin.coroutines.Continuation;

public interface FlowCollector {
    Object emit(Object value, Continuation continuation);
}
