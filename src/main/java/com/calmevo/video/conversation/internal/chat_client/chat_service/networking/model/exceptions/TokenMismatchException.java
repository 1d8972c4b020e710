package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.exceptions;

/**
 * Thrown whenever the UserAlias or CompanyId don't match the data in the token.
 */
public final class TokenMismatchException extends SocketAuthException {
    /**
     * Message is fixed, and no cause or mismatching values are attached.
     */
    public TokenMismatchException() {
        super("UserAlias or CompanyId don't match the data in the token.");
    }
}
