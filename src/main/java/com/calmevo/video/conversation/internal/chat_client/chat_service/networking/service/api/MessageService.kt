package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api

import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteChannel
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteMessage
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetMessagesDiffRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetMessagesRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SendMessageRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.UpdateLastReadMessageRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.GetMessagesDiffPaginatedResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.GetMessagesListPaginatedResponse

/**
 * Defines the operations that relate to messages.
 */
internal interface MessageService {

    /**
     * Gets the messages diff
     *
     * @param messagesDiffRequest  request for the messages diff
     * @param bitmapCallback       callback
     */
    fun getMessagesDiff(messagesDiffRequest: GetMessagesDiffRequest, bitmapCallback: (Result<GetMessagesDiffPaginatedResponse>) -> Unit)

    /**
     * Gets the messages
     *
     * @param messagesRequest request for the messages
     * @param bitmapCallback  callback
     */
    fun getMessages(messagesRequest: GetMessagesRequest, bitmapCallback: (Result<GetMessagesListPaginatedResponse>) -> Unit)

    /**
     * Sends a message to a channel
     *
     * @param sendMessageRequest  request that contains the message to send
     * @param bitmapCallback     callback
     */
    fun sendMessage(sendMessageRequest: SendMessageRequest, bitmapCallback: (Result<RemoteMessage>) -> Unit)

    /**
     * Updates last read message for a channel
     *
     * @param updateLastReadMessageRequest  request for the last read message update
     * @param bitmapCallback     callback
     */
    fun updateLastReadMessage(updateLastReadMessageRequest: UpdateLastReadMessageRequest, bitmapCallback: (Result<RemoteChannel>) -> Unit)
}
