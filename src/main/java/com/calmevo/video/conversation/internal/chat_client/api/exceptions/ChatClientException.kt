/*
 * Abstract base exception whose message is the given reason text.
 */
package com.calmevo.video.conversation.internal.chat_client.api.exceptions

abstract class ChatClientException(private val reason: String) : Exception(reason)
