package app.flow;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.flow.Flow;

abstract class FlowBuildersKt {

    public static final Flow createChannelFlow(Function2 block) {
        // Only the block is given; context, capacity and overflow keep their defaults.
        return kotlinx.coroutines.flow.FlowKt.channelFlow(block);
    }

    public static final Flow createSimpleFlow(Function2 block) {
        return new LambdaFlow(block);
    }

}
