/*
 * Converts chat messages between in-memory, remote and database forms, all stored in
 * DatabaseChannelState rows. toDatabaseMessage and fromRemoteMessage write rows, and toMessage
 * reads a row back into a SendingMessage or IncomingMessage. In every row, channelId holds the
 * message id, extra holds the sender id, description holds the text and jsonData holds the
 * attributes JSON. Both writers need the channel's lastSyncTime to be non-null.
 */
package com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.internal

import com.calmevo.video.conversation.ChatParticipants
import com.calmevo.video.conversation.Message
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.BaseMessage
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.IncomingMessage
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.messages.message.internal.SendingMessage
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteMessage
import com.calmevo.video.conversation.internal.chat_client.database.entities.ChatDbChannel
import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseChannelState
import com.calmevo.video.conversation.internal.chat_client.database.entities.DatabaseUserConsumptionIndex
import com.calmevo.video.conversation.internal.chat_client.utils.ChatTimeUtils
import com.calmevo.video_utils.IntegrationInfo
import org.json.JSONObject
import java.util.Date
import java.util.UUID

internal fun BaseMessage.toDatabaseMessage(
    databaseChannel: ChatDbChannel,
    timestamp: Long?
): DatabaseChannelState {
    // Without stored attributes, build new ones and keep them on the message
    val remoteId = JSONObject(remoteId ?: "{}").takeIf { it.toString() != "{}" }?.toString()
        ?: JSONObject().apply {
            put("pending_insertion_${creator.userId}", ChatTimeUtils.toISOString())
            put("platformInfo", IntegrationInfo)
        }
            .toString()
            .also { this@toDatabaseMessage.remoteId = it }

    return DatabaseChannelState().apply {
        lastSeen = databaseChannel.lastSyncTime!!
        channelId = id
        title = "text"
        // A null timestamp leaves all three time fields null.
        lastInsertion = timestamp
        pendingInsertionTime = timestamp
        lastRead = timestamp
        extra = creator.userId
        // Content that is not text is stored as an empty description.
        description = (content as? Message.Content.Text)?.message ?: ""
        pendingSync = false
        jsonData = remoteId
    }
}

internal fun RemoteMessage.fromRemoteMessage(
    databaseChannel: ChatDbChannel
): DatabaseChannelState {
    return DatabaseChannelState().apply {
        lastSeen = databaseChannel.lastSyncTime!!
        // The local id is random, so mapping the same remote message twice gives two rows with
        // different ids; the server id goes to serverKey.
        channelId = UUID.randomUUID().toString()
        serverKey = messageId
        title = "text"
        // createdAt, updatedAt and deletedAt fill lastInsertion, lastRead and lastUpdate in that
        // order.
        lastInsertion = createdAt?.let { ChatTimeUtils.toTimestamp(it) }
        lastRead = updatedAt?.let { ChatTimeUtils.toTimestamp(it) }
        lastUpdate = deletedAt?.let { ChatTimeUtils.toTimestamp(it) }
        extra = senderId
        description = messageBody
        pendingSync = false
        // Null or "{}" attributes are stored as "{}"; any other value is parsed and re-serialised.
        jsonData = attributes?.takeIf { it != "{}" }?.let { JSONObject(it).toString() } ?: "{}"
    }
}

internal fun DatabaseChannelState.toMessage(
    loggedUserId: String,
    chatParticipants: ChatParticipants,
    consumptionMap: List<DatabaseUserConsumptionIndex>? = null
): BaseMessage {
    // The latest consumption time of any user other than the sender; a null or empty list gives 0.
    val timestamp = consumptionMap
        ?.filterNot { it.userId == extra }
        ?.maxOfOrNull { it.timestamp }
        ?: 0L

    val date = Date()
    // The first non-null of the three times, else epoch 0. Example: lastInsertion null and
    // lastRead 900 give a date of 900.
    date.time = lastInsertion ?: lastRead ?: lastUpdate ?: 0
    // Read once another participant's consumption index reaches the message date
    val isRead = timestamp >= ChatTimeUtils.dateToTimestamp(date)

    // A message whose sender is the logged user becomes a SendingMessage; this needs
    // chatParticipants.me to be non-null.
    return if (loggedUserId == extra)
        SendingMessage(
            id = channelId!!,
            creator = chatParticipants.me!!,
            content = Message.Content.Text(description),
            creationDate = date,
            state = when {
                // Read takes priority over Sent, and a message without a serverKey stays Sending.
                isRead -> Message.State.Read
                serverKey != null -> Message.State.Sent
                else -> Message.State.Sending
            }
        )
    else
        IncomingMessage(
            id = channelId!!,
            creator = chatParticipants.list.first { it.userId == extra },
            content = Message.Content.Text(description),
            creationDate = date,
            state = if (isRead) Message.State.Read else Message.State.Received
        )
}
