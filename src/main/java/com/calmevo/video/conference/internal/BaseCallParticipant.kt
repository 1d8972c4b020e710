/*
 * Models the participants of a call as a sealed hierarchy with two kinds: remote participants and
 * the local one. Each participant keeps its call state, streams, display name, image and
 * verification in observable flows, plus a plain connected flag. Both subclasses hand their state
 * and stream flows up to the base constructor, so state, stateFlow and _state all refer to one
 * flow object. Only the local participant can change its streams. It adds streams whose ids must
 * be unique, and it removes streams and closes them.
 */
package com.calmevo.video.conference.internal

import android.net.Uri
import com.calmevo.video.conference.CallParticipant
import com.calmevo.video.conference.Stream
import com.calmevo.video.contacts.CollaborationRestrictions
import com.calmevo.video_utils.MutableSharedStateFlow
import kotlinx.coroutines.flow.MutableStateFlow

internal sealed class BaseCallParticipant(
    userId: String, 
    private var connected: Boolean = false, 
    val stateFlow: MutableSharedStateFlow<CallParticipant.State> = MutableSharedStateFlow(CallParticipant.State.NotInCall),
    private val streamsFlow: MutableStateFlow<out List<Stream>> = MutableStateFlow(listOf<Stream>()),
    private val feedback: MutableStateFlow<Boolean> = MutableStateFlow(false)
    ): CallParticipant {

    abstract override val userId: String

    abstract override val state: MutableSharedStateFlow<CallParticipant.State>

    /**
     * Returns the same flow as stateFlow, which in both subclasses is also the flow behind state.
     */
    val _state get() = stateFlow

    val isVerified = MutableStateFlow(false)

    override val displayName = MutableStateFlow<String?>(null)

    override val restrictions = CollaborationRestrictions()

    override val displayImage = MutableStateFlow<Uri?>(null)

    /**
     * PhoneCallParticipants.creator reads this flag to pick which participant counts as the
     * creator.
     */
    fun setConnected(connected: Boolean) { this.connected = connected}

    fun isConnected() = connected

    /**
     * Returns the base Boolean flow, which neither subclass passes in, so it starts false and is
     * separate from MeParticipant.feedback.
     */
    fun getFeedback2() = feedback

    override fun toString(): String {
        return "CallParticipant(userId='$userId', state=${state.value})"
    }

    internal class RemoteParticipant(
        override val userId: String, 
        connected: Boolean = false, 
        _state: MutableSharedStateFlow<CallParticipant.State> = MutableSharedStateFlow(CallParticipant.State.NotInCall),
        override val streams: MutableStateFlow<List<Stream>> = MutableStateFlow(listOf())
    ): BaseCallParticipant(userId, connected, _state, streams) {
        override val state = _state
    }

    internal class MeParticipant(
        override val userId: String,
        connected: Boolean = false,
        override val feedback: MutableStateFlow<CallParticipant.Me.Feedback?> = MutableStateFlow(null),
        _state: MutableSharedStateFlow<CallParticipant.State> = MutableSharedStateFlow(CallParticipant.State.NotInCall),
        override val streams: MutableStateFlow<List<Stream.Mutable>> = MutableStateFlow(listOf())
    ): BaseCallParticipant(userId, connected, _state, streams), CallParticipant.Me {

        override val state = _state

        override fun addStream(id: String): Stream.Mutable {
            // Casts to the concrete stream type so the new stream can be appended. For example,
            // with ids a and b present, addStream("c") gives three streams, while addStream("a")
            // throws IllegalArgumentException.
            val streams = streams.value as List<ParticipantStream.MutableParticipantStream>
            require(streams.none { it.id == id }) { "There is already another stream with this id." }
            return ParticipantStream.MutableParticipantStream(id).apply { this@MeParticipant.streams.value = streams + this }
        }

        override fun removeStream(stream: Stream.Mutable): Boolean {
            if (stream !in streams.value) return false
            // Assigns a copy that drops the first equal entry, so collectors receive a new list.
            // The stream is closed only after it has left the list.
            streams.value = streams.value.toMutableList().apply { remove(stream) }
            stream.close()
            return true
        }
    }
}
