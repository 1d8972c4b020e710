/*
 * Models handshake messages as a sealed hierarchy decoded from JSON. The companion acts as the
 * serializer: it reads the object's "type" field and hands decoding to the matching subclass's
 * serializer. Missing or unrecognised types fall to ManyToManyHandshakeMessage.
 */
package com.calmevo.video_core_av.networking.internal.models

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * API - handshake
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable(with = AbstractHandshakeMessage.Companion::class)
sealed class AbstractHandshakeMessage {

    abstract val type: String

    companion object : JsonContentPolymorphicSerializer<AbstractHandshakeMessage>(AbstractHandshakeMessage::class) {
        /**
         * For example, {"type":"upstream"} decodes as QualityHandshakeMessage. jsonObject throws
         * if the element is not a JSON object, and jsonPrimitive throws if type is not a
         * primitive.
         */
        override fun selectDeserializer(element: JsonElement) = when (element.jsonObject["type"]?.jsonPrimitive?.content) {
            "offer" -> OfferHandshakeMessage.serializer()
            "answer" -> AnswerHandshakeMessage.serializer()
            "candidate" -> CandidateHandshakeMessage.serializer()
            "upstream" -> QualityHandshakeMessage.serializer()
            else -> ManyToManyHandshakeMessage.serializer()
        }
    }
}
