/*
 * Converts force-disconnect reasons to and from plain strings using each constant's @SerialName
 * value. Both lookup maps are built once, on first use of the object, from every Reason constant.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response

import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.ForceDisconnectEvent.Reason
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object ForceDisconnectReasonSerializer : KSerializer<Reason> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        serialName = ForceDisconnectReasonSerializer::class.simpleName!!,
        kind = PrimitiveKind.STRING
    )

    private val nameByReason = Reason.values().associateWith { it.getWireName() }
    /**
     * If two constants share a wire name, the last declared wins.
     */
    private val reasonByName = Reason.values().associateBy { it.getWireName() }

    override fun serialize(encoder: Encoder, value: Reason) {
        encoder.encodeString(nameByReason.getValue(value))
    }

    override fun deserialize(decoder: Decoder): Reason {
        // Unrecognised strings decode to Reason.Unknown instead of throwing.
        return reasonByName[decoder.decodeString()] ?: Reason.Unknown
    }

}
