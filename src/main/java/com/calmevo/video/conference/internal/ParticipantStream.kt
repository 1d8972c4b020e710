/*
 * Tracks a participant's media stream as an open or closed state plus nullable audio and video
 * input flows. Both subclasses declare their own flows starting at null. The mutable one also
 * implements Stream.Mutable and re-exposes those same flow objects under the local input types.
 * Equality depends only on the id and the concrete class, so what the flows hold never changes
 * identity.
 */
package com.calmevo.video.conference.internal

import com.calmevo.video.conference.Input
import com.calmevo.video.conference.Stream
import com.calmevo.video.conference.internal.core_av.me.inputs.AudioInput
import com.calmevo.video.conference.internal.core_av.me.inputs.BaseVideoInput
import com.calmevo.video_utils.MutableSharedStateFlow
import kotlinx.coroutines.flow.MutableStateFlow

internal sealed class ParticipantStream(id: String) : Stream {

    override val state: MutableSharedStateFlow<Stream.State> = MutableSharedStateFlow(Stream.State.Closed)

    abstract override val id: String

    override fun open() {
        // Opening only moves from Closed, so calling it in any other state does nothing.
        if (state.value != Stream.State.Closed) return
        state.value = Stream.State.Open
    }

    override fun close() {
        // Closing from any non-Closed state sets Closed, and repeated calls do not emit again.
        if (state.value is Stream.State.Closed) return
        state.value = Stream.State.Closed
    }

    class ReadOnlyParticipantStream(override val id: String): ParticipantStream(id) {
        override val audio: MutableStateFlow<Input.Audio?> = MutableStateFlow(null)
        override val video: MutableStateFlow<Input.Video?> = MutableStateFlow(null)
    }

    class MutableParticipantStream(override val id: String): ParticipantStream(id), Stream.Mutable {
        override val audio: MutableStateFlow<Input.Audio?> = MutableStateFlow(null)
        override val video: MutableStateFlow<Input.Video?> = MutableStateFlow(null)

        // Exposes the audio flow typed as the local user's audio input
        @Suppress("UNCHECKED_CAST")
        val mutableAudio: MutableStateFlow<AudioInput?> get() = audio as MutableStateFlow<AudioInput?>

        // Exposes the video flow typed as the local user's video input
        @Suppress("UNCHECKED_CAST")
        val mutableVideo: MutableStateFlow<BaseVideoInput?> get() = video as MutableStateFlow<BaseVideoInput?>
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Because runtime classes are compared, a read-only and a mutable stream with the same id
        // are not equal.
        if (javaClass != other?.javaClass) return false

        other as ParticipantStream

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the id alone, which matches equals since equal streams must share an id.
        return id.hashCode()
    }
}
