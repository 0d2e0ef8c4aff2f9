package app.flow;

/**
 * Backs FlowKt.drain.
 */
abstract class NopCollectorKt {

    public static final void discard(FlowCollector _this) {
        // Nothing to do
    }

}
