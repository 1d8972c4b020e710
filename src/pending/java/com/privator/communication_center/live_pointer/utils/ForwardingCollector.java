package com.privator.communication_center.live_pointer.utils;

import ae.l_2;

import nd.j0_2;
import sd.d_2;
import td.b_2;
import yg.f_2;

public final class ForwardingCollector implements f_2 {

    public final l_2 onEmit;
    public final f_2 collector;

    public ForwardingCollector(l_2 onEmit, f_2 collector) {
        this.onEmit = onEmit;
        this.collector = collector;
    }

    @Override
    public Object emit(Object value, d_2 continuation) {
        // onEmit runs before the value is forwarded, so it sees every value even if the downstream
        // emit then throws.
        onEmit.invoke(value);
        Object emit = collector.emit(value, continuation);
        if (emit == b_2.e()) return emit;
        return j0_2.a;
    }

}
