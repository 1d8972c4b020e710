/*
 * Converts force-disconnect reasons to and from the serial-name strings declared on the enum
 * constants, using two maps built once from those annotations; decoding turns any unrecognized
 * string into Unknown.
 */
package com.privator.communication_center.networking.models

import android.annotation.SuppressLint
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object ForceDisconnectEventReasonSerializer : KSerializer<ForceDisconnectEvent.Reason> {

    private val className = ForceDisconnectEventReasonSerializer::class.simpleName!!

    private val lookup = ForceDisconnectEvent.Reason.values().associateWith { it.serialName }
    private val revLookup = ForceDisconnectEvent.Reason.values().associateBy { it.serialName }

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(className, PrimitiveKind.STRING)

    // Unrecognized serial names fall back to Reason.Unknown
    @SuppressLint("NewApi")
    override fun deserialize(decoder: Decoder): ForceDisconnectEvent.Reason {
        return revLookup.getOrDefault(decoder.decodeString(), ForceDisconnectEvent.Reason.Unknown)
    }

    override fun serialize(encoder: Encoder, value: ForceDisconnectEvent.Reason) {
        // getValue always finds a name, because lookup holds every constant.
        encoder.encodeString(lookup.getValue(value))
    }
}
