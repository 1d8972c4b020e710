package com.privator.communication_center.live_pointer.utils;

import ae.l_2;

import com.privator.communication_center.live_pointer.LivePointerCallback;

import nd.j0_2;
import sd.d_2;
import yg.f_2;

public final class CallbackCollector implements f_2 {

    public final l_2 onEmit;

    public CallbackCollector(LivePointerCallback onEmit) {
        this.onEmit = onEmit;
    }

    @Override
    public Object emit(Object value, d_2 continuation) {
        // Values go only to the callback; nothing is forwarded to another collector.
        onEmit.invoke(value);
        return j0_2.a;
    }

}
