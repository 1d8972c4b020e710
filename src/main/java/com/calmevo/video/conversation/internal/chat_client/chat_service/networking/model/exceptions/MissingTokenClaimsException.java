package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.exceptions;

/**
 * Thrown whenever the user alias or company id is missing from token payload
 */
public final class MissingTokenClaimsException extends SocketAuthException {
    /**
     * Catch blocks for SocketAuthException also catch this; the message never varies.
     */
    public MissingTokenClaimsException() {
        super("UserAlias or CompanyId missing from the token payload.");
    }
}
