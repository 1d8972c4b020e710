/*
 * Turns a consumption index into a timestamp by parsing its message's ISO createdAt string.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.model

import com.calmevo.video.conversation.internal.chat_client.utils.ChatTimeUtils

internal fun RemoteUserConsumptionIndex.toTimestamp() =
    ChatTimeUtils.IsoDateParser.parseTimestamp(message.createdAt)
