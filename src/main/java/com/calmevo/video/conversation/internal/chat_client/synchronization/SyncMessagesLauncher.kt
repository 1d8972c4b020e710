/*
 * Turns the result of a paginated message fetch into stored messages, a merged channel list and a
 * completed request. invoke only starts a coroutine in the given scope and returns at once, so the
 * request completes asynchronously. Each fetched message is written locally if missing, converted
 * and inserted into the shared messagesRef list, which is then appended to the channel's messages
 * and passed to the completion. Any exception, including a failed incoming result, completes the
 * request with that failure instead.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.Message
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.internal.fromRemoteMessage
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.internal.toMessage
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.MessagesFetchRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.GetMessagesListPaginatedResponse
import com.calmevo.video.conversation.internal.chat_client.database.ChatDatabase
import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles the result of a paginated messages fetch: stores each fetched message locally when
 * missing, prepends it to the collected list, emits the merged messages on the channel and
 * completes the request.
 */
internal class SyncMessagesLauncher(
    private val scope: CoroutineScope,
    private val channel: ChannelImpl,
    private val messagesRef: Ref.ObjectRef<MutableList<Message>>,
    private val request: MessagesFetchRequest,
    private val entityRef: Ref.ObjectRef<ChatDbChannel>,
    private val database: ChatDatabase,
    private val chatId: String
) : (Result<Any?>) -> Unit {

    override fun invoke(result: Result<Any?>) {
        launch(result)
    }

    private fun launch(result: Result<Any?>) {
        scope.launch {
            // A result of another type, or one with null messages, skips the loop but still emits
            // and completes with the current list.
            runCatching {
                (result.getOrThrow() as? GetMessagesListPaginatedResponse)?.messages?.forEach {
                    val message = it.fromRemoteMessage(entityRef.element)
                    val messageEntity = database.getChannelUserDao().getMessagesByChat(it.messageId)
                    // The message is written only when the lookup by its id returns null; an
                    // existing row is left unchanged.
                    messageEntity ?: database.getChannelUserDao().updateMessage(message)
                    // lastSyncTime must be non-null; a null throws here and fails the request
                    // through onFailure.
                    val anchors = database.getAnchorDao().getAllByChannel(entityRef.element.lastSyncTime!!)
                    // Inserting at index 0 reverses fetch order: fetched A then B become B, A,
                    // ahead of earlier entries.
                    messagesRef.element.add(
                        index = 0,
                        message.toMessage(chatId, channel.participants.value, anchors)
                    )
                }
                // The whole collected list is appended, not only the messages fetched in this
                // call.
                channel.updateMessages { it + messagesRef.element }
                request.completion(Result.success(messagesRef.element))
            }.onFailure { request.completion(Result.failure(it)) }
        }
    }
}
