package com.calmevo.video.conference.internal.core_av.room

import com.calmevo.video.conference.internal.ParticipantStream
import java.util.concurrent.ConcurrentMap

/**
 * In source form (the first commit had the compiled form: each member took a Kotlin Continuation
 * and returned Object, following the suspend-function calling convention).
 */
internal interface RoomConnection {
    suspend fun connect(): ConcurrentMap<ParticipantStream.ReadOnlyParticipantStream, StreamAdapter>

    suspend fun disconnect(): ConcurrentMap<ParticipantStream.MutableParticipantStream, StreamAdapter>
}
