/*
 * Extends NetworkChannel with call control for DialChannelListener observers: placing, starting,
 * answering, reconnecting, hanging up, transferring and rejecting calls, plus fetching users and
 * connecting by access token or access link. Results come back through Kotlin function callbacks,
 * not return values. The nested DefaultImpls class supplies default null arguments for call and
 * answer.
 */
package com.privator.communication_center.networking;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;

import com.privator.communication_center.call.Call;
import com.privator.communication_center.call.CallOptions;
import com.privator.communication_center.networking.dial_channel.DialChannelListener;
import com.privator.communication_center.networking.dial_channel.DialChannelListenerCollection;
import com.privator.communication_center.networking.dial_channel.IncomingCallListener;
import com.calmevo.video_networking.connector.Terms;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.privator.communication_center.call.participant.BaseCallParticipants;
import com.privator.communication_center.networking.models.ActiveCall;
import com.privator.communication_center.networking.models.CallClientUser;
import com.privator.communication_center.networking.models.CallHost;
import com.privator.communication_center.networking.models.CallOptionResponse;
import com.privator.communication_center.networking.models.RoomResponse;
import kotlin.Unit;

import java.util.List;

public interface DialChannel extends NetworkChannel<DialChannelListener, DialChannelListenerCollection> {

    /**
     * Incoming calls arrive as a list of ActiveCall. The outgoing callback gets an untyped Object.
     */
    void setCallbacks(@NotNull Function1<? super List<ActiveCall>, Unit> onIncomingCall, @NotNull Function1<Object, Unit> onOutgoingCall);

    void setDialState(@NotNull IncomingCallListener incomingCallListener);

    void removeGroup(@NotNull List<String> groupIds);

    void dropGroup(@NotNull List<String> groupIds);

    void fetchUsers(@NotNull List<String> userIds, @NotNull Function1<? super List<CallClientUser>, Unit> onResult);

    /**
     * callOptions may be null. On success the callback gets four values: a String, a CallHost, a
     * CallOptionResponse and the participants. onError gets two strings.
     */
    void call(@NotNull List<String> userIds, @Nullable CallOptions callOptions, @NotNull Function4<? super String, ? super CallHost, ? super CallOptionResponse, ? super BaseCallParticipants, Unit> onCallCreated, @NotNull Function2<? super String, ? super String, Unit> onError);

    /**
     * Only onError may be null here. onSuccess receives the CallHost.
     */
    void answer(@NotNull String callId, @NotNull Function1<? super CallHost, Unit> onSuccess, @Nullable Function1<Object, Unit> onError);

    void reconnectCall(@NotNull String callId, @NotNull Function1<? super RoomResponse, Unit> onSuccess, @NotNull Function1<Object, Unit> onError);

    /**
     * Both connect methods take the terms the user agreed to. One uses an access token and the
     * other, further down, an access link.
     */
    void connectWithAccessToken(@NotNull String accessToken, @NotNull Terms[] agreedTerms);

    void startCall(@NotNull String userId, @NotNull Function4<? super String, ? super CallHost, ? super CallOptionResponse, ? super BaseCallParticipants, Unit> onSuccess, @NotNull Function2<? super String, ? super String, Unit> onError);

    void connectWithAccessLink(@NotNull String accessLink, @NotNull Terms[] agreedTerms);

    void answerCall(@NotNull String chatId, @NotNull Function0<Unit> onSuccess, @NotNull Function1<? super String, Unit> onError);

    void dialUser(@NotNull String callId, @NotNull Function1<? super CallClientUser, Unit> onSuccess, @NotNull Function1<? super String, Unit> onError);

    /**
     * Both callbacks may be null. The end reason is typed as the HungUp kind of Call.EndReason.
     */
    void hangUpCall(@NotNull String callId, Call.EndReason.HungUp endReason, @Nullable Function0<Unit> onSuccess, @Nullable Function1<Object, Unit> onError);

    /**
     * callId and user may both be null, and only an error callback, taking a Boolean, is given.
     */
    void transferCall(@Nullable String callId, @Nullable String user, @NotNull Function1<? super Boolean, Unit> onError);

    void reject(@NotNull String chatId);

    /**
     * Static helpers that fill in omitted arguments. Each bit of mask stands for one parameter
     * position, counting from bit value 1 for the first. A set bit replaces that argument with
     * null.
     */
    final class DefaultImpls {
        public static void call$default(DialChannel channel, List list, CallOptions callOptions, Function4 onCallCreated, Function2 onError, int mask, Object handler) {
            // A non-null handler is rejected before the channel is touched.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: call");
            }
            // Bit 2 marks callOptions, the second parameter. For example, mask 2 calls call(list,
            // null, onCallCreated, onError), while mask 0 passes callOptions through.
            channel.call(list, (mask & 2) != 0 ? null : callOptions, onCallCreated, onError);
        }

        public static void answer$default(DialChannel channel, String callId, Function1 onSuccess, Function1 onError, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: answer");
            }
            // Bit 4 marks onError, the third parameter. For example, answer$default(ch, id, ok,
            // err, 4, null) calls answer(id, ok, null).
            channel.answer(callId, onSuccess, (mask & 4) != 0 ? null : onError);
        }
    }
}
