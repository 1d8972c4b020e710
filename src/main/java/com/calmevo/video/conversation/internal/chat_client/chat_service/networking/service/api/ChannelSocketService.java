package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api;

import kotlin.jvm.functions.Function1;

import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetChannelDetailsRequest;
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SendTypingRequest;
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SocketSubscriptionRequest;

import kotlinx.coroutines.flow.SharedFlow;

/**
 * Defines the operations that relate to channel which can be performed via Sockets.
 */
public interface ChannelSocketService {

    /**
     * Listens to events that happened on channels.
     */
    public SharedFlow getEvents();

    /**
     * Observes connection status of the underlying service.
     */
    public SharedFlow getConnectionState();

    /**
     * Observes errors that happened
     */
    public SharedFlow getErrors();

    /**
     * Returns void. The outcome of the subscription reaches the caller through the Function1.
     */
    void subscribeSocket(SocketSubscriptionRequest socketSubscriptionRequest, Function1 bitmapCallback);

    /**
     * Returns void. Whether the typing request succeeded is reported through the callback.
     */
    void sendTyping(SendTypingRequest sendTypingRequest, Function1 callback);

    /**
     * Returns void. Channel details are delivered through the Function1.
     */
    void getChannelDetails(GetChannelDetailsRequest getChannelDetailsRequest, Function1 bitmapCallback);
}
