/*
 * Exposes another participant's video stream as an input with the same switching path as audio.
 * The stream is asked first, enabled then mirrors its mute flag, and the optional room actor is
 * told the new setting. A factory picks the screen or camera subclass from the stream's
 * screenshare flag. Both subclasses share all state and behaviour and differ only in the marker
 * interface they add.
 */
package com.calmevo.video.conference.internal.core_av.others.inputs

import com.calmevo.video.conference.Input
import com.calmevo.video.conference.VideoStreamView
import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.room.RoomActor
import com.calmevo.video_utils.MutableSharedStateFlow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

internal sealed class OtherVideoInput(
    val stream: Stream,
    private val roomActor: RoomActor?
) : Input.Video {

    /**
     * Typed as a read-only SharedFlow, so code holding this property can collect events but not
     * emit them.
     */
    override val events: SharedFlow<Input.Video.Event> = MutableSharedFlow(replay = 1)

    override val view: MutableStateFlow<VideoStreamView?> = MutableStateFlow(null)

    override val id: String = stream.streamId

    override val state: MutableSharedStateFlow<Input.State> = MutableSharedStateFlow(Input.State.Active)

    /**
     * Quality starts at LD with 0, and view starts as null.
     */
    override val currentQuality: MutableStateFlow<Input.Video.Quality> = MutableStateFlow(Input.Video.Quality(Input.Video.Quality.Definition.LD, 0))

    override val enabled: MutableStateFlow<Boolean> = MutableStateFlow(!stream.isVideoMuted)

    override fun tryEnable(): Boolean {
        if (state.value is Input.State.Closed) return false
        if (!stream.setVideoEnabled(true)) return false
        enabled.value = !stream.isVideoMuted
        roomActor?.disableVideo(false)
        return true
    }

    override fun tryDisable(): Boolean {
        if (!stream.setVideoEnabled(false)) return false
        enabled.value = !stream.isVideoMuted
        roomActor?.disableVideo(true)
        return true
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The check is against the sealed base, so a screen input and a camera input with the same
        // stream id compare equal.
        if (other !is OtherVideoInput) return false

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int = id.hashCode()

    class ScreenInput(stream: Stream, roomActor: RoomActor?) : OtherVideoInput(stream, roomActor), Input.Video.Screen

    class CameraInput(stream: Stream, roomActor: RoomActor?) : OtherVideoInput(stream, roomActor), Input.Video.Camera

    companion object {
        fun create(stream: Stream, roomActor: RoomActor?): OtherVideoInput =
            when {
                // Any stream not flagged as screenshare becomes a camera input.
                stream.isScreenshare -> ScreenInput(stream, roomActor)
                else -> CameraInput(stream, roomActor)
            }
    }
}
