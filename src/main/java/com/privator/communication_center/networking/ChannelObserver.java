/*
 * Callbacks a network channel's observers receive. Three connection-state changes each pass the
 * channel that changed, and a custom event arrives with optional success and error callbacks, the
 * error one taking two strings.
 */
package com.privator.communication_center.networking;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;

import com.privator.communication_center.call.CustomEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ChannelObserver {

    void onChannelConnected(NetworkChannel<?, ?> channel);

    void onChannelDisconnected(NetworkChannel<?, ?> channel);

    void onChannelReconnecting(NetworkChannel<?, ?> channel);

    void onEventReceived(@NotNull CustomEvent customEvent, @Nullable Function1<Object, Unit> onSuccess, @Nullable Function2<String, String, Unit> onError);

}
