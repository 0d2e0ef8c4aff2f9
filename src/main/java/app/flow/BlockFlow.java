package app.flow;

import channel.BufferOverflow;
import channel.ProducerScope;
import channelflow.ChannelFlow;
import core.UnitValue;
import coroutine.Continuation;
import coroutine.CoroutineContext;
import functions.BinaryFunction;
import intrinsics.CoroutineSuspend;

/**
 * Channel-backed flow that runs the block with the producer scope.
 */
abstract class BlockFlow extends ChannelFlow {
    private final BinaryFunction block;

    public BlockFlow(BinaryFunction block, CoroutineContext context,
                     int capacity, BufferOverflow onBufferOverflow) {
        super(context, capacity, onBufferOverflow);
        this.block = block;
    }

    @Override
    protected Object collectInto(ProducerScope producer, Continuation continuation) {
        // Any result other than the suspension marker is replaced by the unit value, so the
        // block's own result never reaches callers.
        Object result = block.invoke(producer, continuation);
        // Pass the suspension marker through, otherwise report completion
        return result == CoroutineSuspend.suspendedMarker() ? result : UnitValue.INSTANCE;
    }

    @Override
    public String toString() {
        return "block[" + block + "] -> " + super.toString();
    }
}
