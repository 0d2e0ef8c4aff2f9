/*
 * Static entry points, most of which forward to kotlinx.coroutines flow operators: sample,
 * debounce, conflate, emitting a channel's contents into a collector, and consuming a channel as a
 * flow. Two builders route through FlowBuildersKt. buildFlow makes a channel-backed flow from the
 * block, and simpleFlow wraps the block in LambdaFlow. drain hands the collector to
 * NopCollectorKt.discard, which does nothing with it.
 */
package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.channels.ReceiveChannel;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public abstract class FlowKt {
    public static final Flow buildFlow(Function2 builderAction) {
        return FlowBuildersKt.createChannelFlow(builderAction);
    }

    public static final Flow sample(Flow source, long timeoutMillis) {
        return kotlinx.coroutines.flow.FlowKt.sample(source, timeoutMillis);
    }

    public static final Flow debounce(Flow source, long timeoutMillis) {
        return kotlinx.coroutines.flow.FlowKt.debounce(source, timeoutMillis);
    }

    public static final Flow conflate(Flow source) {
        return kotlinx.coroutines.flow.FlowKt.conflate(source);
    }

    public static final Object emitAllFrom(FlowCollector collector, ReceiveChannel channel, Continuation continuation) {
        return kotlinx.coroutines.flow.FlowKt.emitAll(collector, channel, continuation);
    }

    public static final void drain(FlowCollector _this) {
        NopCollectorKt.discard(_this);
    }

    public static final Flow simpleFlow(Function2 block) {
        return FlowBuildersKt.createSimpleFlow(block);
    }

    public static final Flow consumeAsFlow(ReceiveChannel channel) {
        return kotlinx.coroutines.flow.FlowKt.consumeAsFlow(channel);
    }
}
