package com.calmevo.video_core_av.utils.extensions

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.modules.SerializersModule
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Json that the socket code decodes server payloads with: lenient, tolerant of unknown keys,
 * and able to read and write untyped (`Any`, `@Contextual`) values.
 */
val json: Json = Json {
    isLenient = true
    ignoreUnknownKeys = true
    encodeDefaults = true
    serializersModule = SerializersModule { contextual(Any::class, AnyJsonSerializer) }
}

/**
 * Reads a JSON string as a [String] and any other JSON value as its [JsonElement]; writes strings,
 * numbers, booleans, JSON elements and org.json objects and arrays.
 */
private object AnyJsonSerializer : KSerializer<Any> {
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun deserialize(decoder: Decoder): Any {
        val element = (decoder as JsonDecoder).decodeJsonElement()
        return if (element is JsonPrimitive && element.isString) element.content else element
    }

    override fun serialize(encoder: Encoder, value: Any) {
        val element = when (value) {
            is JsonElement -> value
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is JSONObject, is JSONArray -> Json.parseToJsonElement(value.toString())
            else -> JsonPrimitive(value.toString())
        }
        (encoder as JsonEncoder).encodeJsonElement(element)
    }
}
