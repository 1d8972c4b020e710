package com.privator.communication_center.networking;

import ae.l_2;
import ae.p_2;

import com.privator.communication_center.call.CustomEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ChannelObserver {

    void onChannelConnected(NetworkChannel<?, ?> channel);

    void onChannelDisconnected(NetworkChannel<?, ?> channel);

    void onChannelReconnecting(NetworkChannel<?, ?> channel);

    /**
     * Both callbacks may be null, so a receiver must check before calling either.
     */
    void onEventReceived(@NotNull CustomEvent customEvent, @Nullable l_2 onSuccess, @Nullable p_2 onError);

}
