/*
 * Signals failed socket authentication; open, so callers may subclass it.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.exceptions

open class SocketAuthException(message: String = "Could not authenticate the socket.") : Exception(message)
