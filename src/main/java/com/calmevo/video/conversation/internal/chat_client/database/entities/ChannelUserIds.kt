package com.calmevo.video.conversation.internal.chat_client.database.entities

// The room key lists the member ids joined by '#'; the logged user is left out.
internal fun ChatDbChannel.getOtherUserIds(loggedUserId: String): List<String> {
    // A key with no '#' yields one entry, and every copy of loggedUserId is dropped.
    return roomStructureKey.split("#")
        .filterNot { it == loggedUserId }
}
