/*
 * Maps whiteboard events to the exact strings exchanged with web content, and makes
 * kotlinx.serialization write each enum constant as that string instead of its Kotlin name. The
 * @Serializable annotation points at the nested serializer, so any serializable class holding an
 * EventNames field goes through it. Decoding scans the constants in declaration order for the
 * first matching string.
 */
package com.calmevo.video.whiteboard

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * An enum class containing all the web events
 */
@Serializable(with = EventNames.Serializer::class)
internal enum class EventNames(val event: String) {
    Open("wb:app:open"),
    AdminOpen("wb:admin:open"),
    AdminClose("wb:admin:close"),
    Ready("wb:app:ready"),
    LoadCache("wb:get:cache"),
    CacheLoaded("wb:get:cache:done"),
    CacheLoadError("wb:get:cache:error"),
    Path("wb:path"),
    PathRemove("wb:path:remove"),
    PathRemoveError("wb:path:remove:error"),
    AddText("wb:app:text:new"),
    EditText("wb:app:text:edit"),
    LayerAdd("wb:layer:add"),
    LayerAddError("wb:layer:add:error"),
    LayerEdit("wb:layer:edit"),
    LayerEditError("wb:layer:edit:error"),
    LayerEditItemError("wb:editItem:error"),
    LayerAddItemError("wb:addItem:error"),
    Raster("wb:raster"),
    SelectDrag("wb:select:drag"),
    SelectDown("wb:select:down"),
    SelectUp("wb:select:up"),
    SelectScale("wb:select:scale"),
    SelectRotate("wb:select:rotate"),
    Undo("wb:undo"),
    UndoError("wb:undo:error"),
    Redo("wb:redo"),
    RedoError("wb:redo:error"),
    ElementsRemove("wb:elements:remove"),
    Text("wb:text"),
    TextDown("wb:text:down"),
    TextEdit("wb:text:edit"),
    TextWidth("wb:text:width"),
    TextDrag("wb:text:drag"),
    TextScale("wb:text:scale"),
    Video("wb:video"),
    UserDisconnected("wb:user:disconnected");

    /**
     * The serializer to use on the EventNames class
     */
    object Serializer : KSerializer<EventNames> {
        /**
         * Declared as a primitive string, so formats encode each constant as a plain string value.
         */
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("EventNames", PrimitiveKind.STRING)

        /**
         * Matching is exact and case-sensitive, and an unknown string such as "wb:foo" makes first
         * throw NoSuchElementException, which fails the whole decode. The declared strings are all
         * distinct.
         */
        override fun deserialize(decoder: Decoder) = decoder.decodeString().let { value -> EventNames.values().first { it.event == value } }
        /**
         * Ready, for example, is written as "wb:app:ready", the same string deserialize matches
         * back.
         */
        override fun serialize(encoder: Encoder, value: EventNames) = encoder.encodeString(value.event)
    }
}
