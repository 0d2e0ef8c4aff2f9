/*
 * Holds discard, which accepts a collector and does nothing with it.
 */
package app.flow;

import kotlinx.coroutines.flow.FlowCollector;

abstract class NopCollectorKt {

    public static final void discard(FlowCollector _this) {
        // Nothing to do
    }

}
