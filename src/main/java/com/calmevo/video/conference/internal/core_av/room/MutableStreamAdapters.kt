/*
 * Implements the room connection by handing out one of two concurrent maps of stream adapters,
 * each taken under a shared mutex. connect yields the map keyed by read-only participant streams,
 * and disconnect yields the map keyed by mutable ones. Equality, hashing and the string form cover
 * both maps and the mutex.
 */
package com.calmevo.video.conference.internal.core_av.room

import com.calmevo.video.conference.internal.ParticipantStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds local adapters keyed by my streams and remote ones keyed by the others' streams.
 */
internal class MutableStreamAdapters(
    private val mine: ConcurrentMap<ParticipantStream.MutableParticipantStream, StreamAdapter> = ConcurrentHashMap(),
    private val other: ConcurrentMap<ParticipantStream.ReadOnlyParticipantStream, StreamAdapter> = ConcurrentHashMap(),
    private val streamsMutex: Mutex = Mutex()
) : RoomConnection {
    /**
     * The lock is held only while the map reference is taken; callers then use the concurrent map
     * itself without the mutex.
     */
    override suspend fun connect(): ConcurrentMap<ParticipantStream.ReadOnlyParticipantStream, StreamAdapter> = streamsMutex.withLock { other }
    override suspend fun disconnect(): ConcurrentMap<ParticipantStream.MutableParticipantStream, StreamAdapter> = streamsMutex.withLock { mine }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MutableStreamAdapters) return false

        if (mine != other.mine) return false
        if (this.other != other.other) return false
        if (streamsMutex != other.streamsMutex) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the same three fields that equals compares, each step multiplying by 31 before
        // adding the next.
        var result = mine.hashCode()
        result = 31 * result + other.hashCode()
        result = 31 * result + streamsMutex.hashCode()
        return result
    }

    override fun toString(): String {
        return "MutableStreamAdapters(mine=$mine, other=$other, streamsMutex=$streamsMutex)"
    }

}
