/*
 * Concrete chat client exception that passes its reason up as the exception message.
 */
package com.calmevo.video.conversation.internal.chat_client.api.exceptions

class ChatClientFailureException(private val reason: String) : ChatClientException(reason)
