package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response

import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.ForceDisconnectEvent.Reason
import kotlinx.serialization.SerialName

// Reads the @SerialName value declared on the enum constant
internal fun Reason.getWireName() = javaClass
    .getField(name)
    .getAnnotation(SerialName::class.java)!!
    .value
