package com.calmevo.video.conversation.internal.chat_client.chat_service.exceptions;

/**
 * Thrown whenever the Chat Service encounters a server side timeout
 */
public final class ChatServerTimeoutException extends Throwable {
    /**
     * Extends Throwable directly, so catch (Exception) blocks miss this one.
     */
    public ChatServerTimeoutException() {
        super("Server timeout exception.");
    }
}
