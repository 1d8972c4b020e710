/*
 * Wraps another participant's stream as an audio input that can be switched on and off. Each
 * switch goes to the stream first, then copies the stream's mute flag into enabled, then tells the
 * optional room actor the new mute setting.
 */
package com.calmevo.video.conference.internal.core_av.others.inputs

import com.calmevo.video.conference.Input
import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.room.RoomActor
import com.calmevo.video_utils.MutableSharedStateFlow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

internal class OtherAudioInput(
    private val stream: Stream,
    private val roomActor: RoomActor?
) : Input.Audio {

    override val events: MutableSharedFlow<Input.Audio.Event> = MutableSharedFlow(replay = 1)

    override val id: String = stream.streamId

    override val state: MutableSharedStateFlow<Input.State> = MutableSharedStateFlow(Input.State.Active)

    override val enabled: MutableStateFlow<Boolean> = MutableStateFlow(!stream.isAudioMuted)

    override fun tryEnable(): Boolean {
        if (state.value is Input.State.Closed) return false
        if (!stream.setAudioEnabled(true)) return false
        // Read back from the stream rather than set to true, so the flow follows the stream's
        // actual mute flag.
        enabled.value = !stream.isAudioMuted
        // The room actor takes a "disable" flag, so enabling passes false; a null actor is
        // skipped.
        roomActor?.disableAudio(false)
        return true
    }

    override fun tryDisable(): Boolean {
        if (!stream.setAudioEnabled(false)) return false
        enabled.value = !stream.isAudioMuted
        roomActor?.disableAudio(true)
        return true
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OtherAudioInput) return false

        // Equality rests on the stream id alone, so two wrappers of one stream with different room
        // actors compare equal.
        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = "OtherAudioInput(stream=$stream, roomActor=$roomActor)"
}
