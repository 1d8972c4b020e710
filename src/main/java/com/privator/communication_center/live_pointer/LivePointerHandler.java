/*
 * Extends PointerEventObserver, passing the call to its constructor, and keeps the given
 * PointerListeningSession in a public final field. It adds no behaviour beyond holding these two.
 */
package com.privator.communication_center.live_pointer;

import com.privator.communication_center.call.Call;
import com.privator.communication_center.live_pointer.utils.PointerEventObserver;

import org.jetbrains.annotations.NotNull;

public final class LivePointerHandler extends PointerEventObserver {

    public final PointerListeningSession pointerHandler;

    public LivePointerHandler(@NotNull PointerListeningSession pointerDismissController, @NotNull Call call) {
        super(call);
        pointerHandler = pointerDismissController;
    }

}
