/*
 * Flow that runs its stored block each time it is collected. Because it extends AbstractFlow,
 * collectSafely is reached through AbstractFlow.collect, which wraps the collector in its safety
 * checks first.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.flow.AbstractFlow;
import kotlinx.coroutines.flow.FlowCollector;

final class LambdaFlow extends AbstractFlow {
    private final Function2 block;

    public LambdaFlow(Function2 block) {
        this.block = block;
    }

    @Override
    public Object collectSafely(FlowCollector collector, Continuation continuation) {
        Object result = block.invoke(collector, continuation);
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        // Whatever the block returned, any result other than the suspension marker is reported as
        // Unit.
        return Unit.INSTANCE;
    }
}
