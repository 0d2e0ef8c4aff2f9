/*
 * Wraps a suspending block as a kotlinx channel-backed flow. The constructor passes context,
 * capacity and overflow policy to ChannelFlow, and collectTo runs the block whenever a collection
 * starts. The class stays abstract, so a subclass supplies the remaining ChannelFlow members.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.ProducerScope;
import kotlinx.coroutines.flow.internal.ChannelFlow;

abstract class BlockFlow extends ChannelFlow {
    private final Function2 block;

    public BlockFlow(Function2 block, CoroutineContext context,
                     int capacity, BufferOverflow onBufferOverflow) {
        super(context, capacity, onBufferOverflow);
        this.block = block;
    }

    @Override
    protected Object collectTo(ProducerScope producer, Continuation continuation) {
        // The block gets the producer scope first and the continuation second, as a compiled
        // suspending lambda with a receiver expects.
        Object result = block.invoke(producer, continuation);
        // Pass the suspension marker through, otherwise report completion
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    @Override
    public String toString() {
        return "block[" + block + "] -> " + super.toString();
    }
}
