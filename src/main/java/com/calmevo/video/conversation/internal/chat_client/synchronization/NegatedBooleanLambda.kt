/*
 * Suspend function that returns the logical negation of its argument.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

internal class NegatedBooleanLambda : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean = !value
}
