package app.flow;

import functions.BinaryFunction;

abstract class FlowBuildersKt {

    public static final Flow createChannelFlow(BinaryFunction block) {
        // Only the block is given; the other arguments are passed as null or zero.
        return new ChannelFlowBuilder(block, null, 0, null, 14, null);
    }

    public static final Flow createSimpleFlow(BinaryFunction block) {
        return new LambdaFlow(block);
    }

}
