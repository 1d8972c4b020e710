package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api

import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteChannel
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteMessage
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetChannelDetailsRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SendTypingRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SocketSubscriptionRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.UserPresenceEvent
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.UserTypingEvent

import kotlinx.coroutines.flow.SharedFlow

/**
 * Defines the operations that relate to channel which can be performed via Sockets.
 */
internal interface ChannelSocketService {

    /**
     * Listens to events that happened on channels.
     */
    val events: SharedFlow<UserTypingEvent>

    /**
     * Observes connection status of the underlying service.
     */
    val connectionState: SharedFlow<RemoteChannel>

    /**
     * Observes errors that happened
     */
    val errors: SharedFlow<RemoteMessage>

    /**
     * Returns void. The outcome of the subscription reaches the caller through the Function1.
     */
    fun subscribeSocket(socketSubscriptionRequest: SocketSubscriptionRequest, bitmapCallback: (Result<List<UserPresenceEvent>>) -> Unit)

    /**
     * Returns void. Whether the typing request succeeded is reported through the callback.
     */
    fun sendTyping(sendTypingRequest: SendTypingRequest, callback: (Result<Unit>) -> Unit)

    /**
     * Returns void. Channel details are delivered through the Function1.
     */
    fun getChannelDetails(getChannelDetailsRequest: GetChannelDetailsRequest, bitmapCallback: (Result<RemoteChannel>) -> Unit)
}
