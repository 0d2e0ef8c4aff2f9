package app.flow;

import channel.HeadsetUtils;
import coroutine.Continuation;
import functions.BinaryFunction;

/**
 * Static entry points. Each one only delegates to a helper class.
 */
public abstract class FlowKt {
    public static final Flow buildFlow(BinaryFunction builderAction) {
        return FlowBuildersKt.createChannelFlow(builderAction);
    }

    public static final Flow sample(Flow source, long timeoutMillis) {
        return FlowOperatorsKt.sample(source, timeoutMillis);
    }

    public static final Flow debounce(Flow source, long timeoutMillis) {
        return FlowOperatorsKt.debounce(source, timeoutMillis);
    }

    public static final Flow conflate(Flow source) {
        return ConflateKt.conflate(source);
    }

    public static final Object emitAllFrom(FlowCollector collector, HeadsetUtils channel, Continuation continuation) {
        return ChannelsKt.emitAll(collector, channel, continuation);
    }

    /**
     * Has no effect; the collector is left untouched.
     */
    public static final void drain(FlowCollector _this) {
        NopCollectorKt.discard(_this);
    }

    /**
     * Unlike buildFlow, the block here gets the collector itself rather than a channel producer
     * scope.
     */
    public static final Flow simpleFlow(BinaryFunction block) {
        return FlowBuildersKt.createSimpleFlow(block);
    }

    public static final Flow consumeAsFlow(HeadsetUtils channel) {
        return ChannelsKt.consumeAsFlow(channel);
    }
}
