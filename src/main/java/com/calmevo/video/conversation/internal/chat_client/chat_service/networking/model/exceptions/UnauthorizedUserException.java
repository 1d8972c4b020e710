package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.exceptions;

/**
 * Thrown whenever the user is not authorized
 */
public final class UnauthorizedUserException extends SocketAuthException {
    /**
     * Only a fixed message; no user details or cause are attached.
     */
    public UnauthorizedUserException() {
        super("User is not authorized to use the system.");
    }
}
