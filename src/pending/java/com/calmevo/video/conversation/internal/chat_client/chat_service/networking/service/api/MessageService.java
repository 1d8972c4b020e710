package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api;

import kotlin.jvm.functions.Function1;

import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetMessagesDiffRequest;
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetMessagesRequest;
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SendMessageRequest;
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.UpdateLastReadMessageRequest;

/**
 * Defines the operations that relate to messages.
 */
public interface MessageService {

    /**
     * Gets the messages diff
     *
     * @param messagesDiffRequest  request for the messages diff
     * @param bitmapCallback       callback
     */
    void getMessagesDiff(GetMessagesDiffRequest messagesDiffRequest, Function1 bitmapCallback);

    /**
     * Gets the messages
     *
     * @param messagesRequest request for the messages
     * @param bitmapCallback  callback
     */
    void getMessages(GetMessagesRequest messagesRequest, Function1 bitmapCallback);

    /**
     * Sends a message to a channel
     *
     * @param sendMessageRequest  request that contains the message to send
     * @param bitmapCallback     callback
     */
    void sendMessage(SendMessageRequest sendMessageRequest, Function1 bitmapCallback);

    /**
     * Updates last read message for a channel
     *
     * @param updateLastReadMessageRequest  request for the last read message update
     * @param bitmapCallback     callback
     */
    void updateLastReadMessage(UpdateLastReadMessageRequest updateLastReadMessageRequest, Function1 bitmapCallback);
}
