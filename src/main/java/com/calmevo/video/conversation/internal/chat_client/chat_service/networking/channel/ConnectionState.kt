/*
 * Four singleton states that BaseChannel publishes; callers compare them with is-checks.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.channel

internal sealed class ConnectionState {
    object Connected: ConnectionState()
    object Connecting: ConnectionState()
    object Reconnecting: ConnectionState()
    object Disconnected: ConnectionState()
}
