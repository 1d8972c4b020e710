/*
 * Carries a requested channel count and its completion callback.
 */
package com.calmevo.video.conversation.internal.chat_client.api.channels.internal

internal data class ChannelsFetchRequest(val count: Int, val completion: (Any?) -> Unit)
