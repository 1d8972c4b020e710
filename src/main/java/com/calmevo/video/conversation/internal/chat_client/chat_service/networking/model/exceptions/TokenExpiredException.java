package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.exceptions;

/**
 * Thrown whenever the chat token has expired
 */
public final class TokenExpiredException extends SocketAuthException {
    /**
     * Fixed message with no expiry time attached; catchable as SocketAuthException.
     */
    public TokenExpiredException() {
        super("Chat token has expired!");
    }
}
