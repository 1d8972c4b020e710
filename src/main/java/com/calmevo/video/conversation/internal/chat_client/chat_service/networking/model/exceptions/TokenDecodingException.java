package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.exceptions;

/**
 * Thrown whenever there is an error in decoding the token
 */
public final class TokenDecodingException extends SocketAuthException {
    /**
     * Carries only the fixed message; no underlying decoding error is chained.
     */
    public TokenDecodingException() {
        super("Error in decoding the token.");
    }
}
