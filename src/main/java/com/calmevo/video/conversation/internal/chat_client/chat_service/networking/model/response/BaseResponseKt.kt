/*
 * A response counts as failed exactly when its error field is non-null.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response

internal fun BaseResponse<*>.hasError(): Boolean = error != null
