/*
 * A FlowCollector that hands each emitted value to a Kotlin function. It then returns Unit at
 * once, so emit never suspends and never uses the continuation.
 */
package com.privator.communication_center.live_pointer.utils;

import kotlin.jvm.functions.Function1;


import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

public final class CallbackCollector implements FlowCollector {

    public final Function1 onEmit;

    public CallbackCollector(Function1 onEmit) {
        this.onEmit = onEmit;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        onEmit.invoke(value);
        return Unit.INSTANCE;
    }

}
