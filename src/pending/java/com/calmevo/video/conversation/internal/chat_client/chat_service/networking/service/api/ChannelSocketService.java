package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api;

import callbacks.BitmapCallback;

import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetChannelDetailsRequest;
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SendTypingRequest;
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SocketSubscriptionRequest;

import flow.EventFlow;

/**
 * Defines the operations that relate to channel which can be performed via Sockets.
 */
public interface ChannelSocketService {

    /**
     * Listens to events that happened on channels.
     */
    public EventFlow getEvents();

    /**
     * Observes connection status of the underlying service.
     */
    public EventFlow getConnectionState();

    /**
     * Observes errors that happened
     */
    public EventFlow getErrors();

    /**
     * Returns void. The outcome of the subscription reaches the caller through the BitmapCallback.
     */
    void subscribeSocket(SocketSubscriptionRequest socketSubscriptionRequest, BitmapCallback bitmapCallback);

    /**
     * Returns void. Whether the typing request succeeded is reported through the callback.
     */
    void sendTyping(SendTypingRequest sendTypingRequest, BitmapCallback callback);

    /**
     * Returns void. Channel details are delivered through the BitmapCallback.
     */
    void getChannelDetails(GetChannelDetailsRequest getChannelDetailsRequest, BitmapCallback bitmapCallback);
}
