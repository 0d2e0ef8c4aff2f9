/*
 * Contract for a stream whose collect hands values to a FlowCollector, taking a continuation so
 * the call can suspend.
 */
package app.flow;

import kotlin.coroutines.Continuation;

public interface Flow {
    Object collect(FlowCollector collector, Continuation continuation);
}
