/*
 * Generic contract for a network channel whose observers of type F are held in a collection T of
 * F. Because T is itself a ChannelObserver, the channel can notify it as one observer. The channel
 * exposes a settable status and observer collection, a connect, disconnect and reconnect
 * lifecycle, subscription by user ids, and sending custom events with optional callbacks.
 */
package com.privator.communication_center.networking;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;

import com.privator.communication_center.call.CustomEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface NetworkChannel<F extends ChannelObserver, T extends ChannelObserverCollection<F>> {

    void setChannel(@NotNull T channel);

    void setStatus(@NotNull ConnectionStatus connectionStatus);

    @NotNull
    T getChannel();

    @NotNull
    ConnectionStatus getStatus();

    void addObserver(@NotNull F observer);

    void removeObserver(@NotNull F observer);

    void disconnect();

    void connect();

    void subscribe(@NotNull List<String> userIds);

    void unsubscribe(@NotNull List<String> userIds);

    void reconnect();

    void sendCustomEvent(@NotNull CustomEvent customEvent, @Nullable Function1<Object, Unit> onSuccess, @Nullable Function2<String, String, Unit> onError);

    /**
     * Static helper that fills in omitted optional callbacks for sendCustomEvent. A non-null
     * handler is refused.
     */
    final class DefaultImpls {
        public static void sendCustomEvent$default(NetworkChannel channel, CustomEvent customEvent, Function1 onSuccess, Function2 onError, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: sendCustomEvent");
            }
            // Bit 2 drops onSuccess and bit 4 drops onError. With mask 6 the event is sent with
            // both callbacks null, and with mask 0 both pass through.
            channel.sendCustomEvent(customEvent, (mask & 2) != 0 ? null : onSuccess, (mask & 4) != 0 ? null : onError);
        }
    }
}
