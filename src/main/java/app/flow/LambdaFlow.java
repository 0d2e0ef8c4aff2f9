package app.flow;

import core.UnitValue;
import coroutine.Continuation;
import functions.BinaryFunction;
import intrinsics.CoroutineSuspend;

/**
 * A flow whose block emits straight into the collector, with no channel in between.
 */
final class LambdaFlow extends AbstractFlow {
    private final BinaryFunction block;

    public LambdaFlow(BinaryFunction block) {
        this.block = block;
    }

    @Override
    public Object doCollect(FlowCollector collector, Continuation continuation) {
        // The suspension marker passes through; any other result becomes the unit value.
        Object result = block.invoke(collector, continuation);
        if (result == CoroutineSuspend.suspendedMarker()) {
            return result;
        }
        return UnitValue.INSTANCE;
    }
}
