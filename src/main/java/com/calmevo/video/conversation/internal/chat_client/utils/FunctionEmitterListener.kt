/*
 * Adapts a Kotlin function to a socket.io Emitter.Listener by passing its vararg arguments on as
 * one array.
 */
package com.calmevo.video.conversation.internal.chat_client.utils

import io.socket.emitter.Emitter

internal class FunctionEmitterListener(private val function: (Array<Any?>) -> Unit) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        function(args as Array<Any?>)
    }
}
