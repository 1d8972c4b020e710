package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service;

import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api.ChannelService;
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api.ChannelSocketService;
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api.MessageService;

import kotlinx.coroutines.flow.StateFlow;

/**
 * Defines all the operations that can be performed by the Chat Service
 */
public interface ChatNetworkService extends ChannelService, ChannelSocketService, MessageService {
    /**
     * Joins channel, socket and message operations in one service. getState exposes its state as a
     * StateFlow.
     */
    public StateFlow getState();
}
