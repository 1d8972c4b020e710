package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service

import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api.ChannelService
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api.ChannelSocketService
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api.MessageService
import com.calmevo.video_networking.connector.Connector

import kotlinx.coroutines.flow.StateFlow

/**
 * Defines all the operations that can be performed by the Chat Service
 */
internal interface ChatNetworkService : ChannelService, ChannelSocketService, MessageService {
    /**
     * Joins channel, socket and message operations in one service. getState exposes its state as a
     * StateFlow.
     */
    val state: StateFlow<Connector.State>

    val authState: StateFlow<AuthState>

    fun authorize(chatToken: String, completion: (Result<Unit>) -> Unit)

    fun reauthorize(chatToken: String, completion: (Result<Unit>) -> Unit)

    fun disconnect()
}
