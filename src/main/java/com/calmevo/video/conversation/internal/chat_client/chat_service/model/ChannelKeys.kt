package com.calmevo.video.conversation.internal.chat_client.chat_service.model

// Key made of the sorted participants joined by '#'
internal fun RemoteChannel.toKey() = participants.sorted().joinToString("#")
