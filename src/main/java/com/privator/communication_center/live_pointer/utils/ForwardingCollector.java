/*
 * A FlowCollector that passes each value to onEmit and then forwards the same value and
 * continuation to a downstream collector. The side function runs even when the downstream
 * collector later throws.
 */
package com.privator.communication_center.live_pointer.utils;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.flow.FlowCollector;

public final class ForwardingCollector implements FlowCollector {

    public final Function1 onEmit;
    public final FlowCollector collector;

    public ForwardingCollector(Function1 onEmit, FlowCollector collector) {
        this.onEmit = onEmit;
        this.collector = collector;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        onEmit.invoke(value);
        Object emit = collector.emit(value, continuation);
        // When downstream suspends, the suspension marker is passed back so the caller's coroutine
        // waits. Otherwise emit finishes with Unit.
        if (emit == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return emit;
        return Unit.INSTANCE;
    }

}
