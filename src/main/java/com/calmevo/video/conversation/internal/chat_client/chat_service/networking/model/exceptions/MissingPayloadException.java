package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.exceptions;

/**
 * Thrown whenever the payload is missing when trying to connect.
 */
public final class MissingPayloadException extends SocketAuthException {
    /**
     * No-arg constructor with a fixed message; catchable as SocketAuthException.
     */
    public MissingPayloadException() {
        super("Payload missing when trying to connect.");
    }
}
