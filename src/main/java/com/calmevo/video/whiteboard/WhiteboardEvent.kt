package com.calmevo.video.whiteboard

import com.privator.communication_center.call.CustomEvent
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A whiteboard custom event
 *
 * @param eventName Name of the event
 * @param data Data of the event
 */
@Serializable
internal data class WhiteboardEvent(
    @Serializable(with = EventNames.Serializer::class) val eventName: EventNames,
    @Contextual val data: JsonElement? = null
) {

    /**
     * Returns a [CustomEvent] for this event
     */
    fun toCustomEvent(): CustomEvent = CustomEvent(eventName.event, data)
}
