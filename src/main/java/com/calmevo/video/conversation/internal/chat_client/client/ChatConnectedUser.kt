package com.calmevo.video.conversation.internal.chat_client.client

import com.calmevo.video_networking.connector.ConnectedUser

/**
 * The user the chat client is connected as.
 */
internal data class ChatConnectedUser(override val userId: String) : ConnectedUser
