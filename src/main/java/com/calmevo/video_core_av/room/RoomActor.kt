package com.calmevo.video_core_av.room

import com.calmevo.video_core_av.Stream

/**
 * Describes an actor of a room
 */
interface RoomActor {

    /**
     * The stream of the actor
     */
    val stream: Stream

    /**
     * The ID of the actor
     */
    val id: String

    /**
     * Mute/Unmute microphone and speaker of the actor
     *
     * @param disabled true to disable, false to enable
     */
    fun disableAudio(disabled: Boolean)

    /**
     * Disable/Enable video of the actor
     *
     * @param disabled true to disable, false to enable
     */
    fun disableVideo(disabled: Boolean)
    /**
     * Returns true if the actor has audio disabled, false otherwise
     */
    fun isAudioDisabled(): Boolean = stream.isAudioMuted

    /**
     * Returns true if the actor has video disabled, false otherwise
     */
    fun isVideoDisabled(): Boolean = stream.isVideoMuted
}
