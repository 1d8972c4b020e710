package com.calmevo.video.conversation.internal.chat_client.chat_service.exceptions;

/**
 * Thrown whenever the Chat Service is not authorized
 */
public final class ChatUnauthorizedException extends Throwable {
    /**
     * Extends Throwable, not Exception, so catch (Exception) blocks do not catch it.
     */
    public ChatUnauthorizedException() {
        super("Chat Service is unauthorized.");
    }
}
