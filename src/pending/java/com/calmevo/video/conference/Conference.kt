package com.calmevo.video.conference

import yg.j0_2
import yg.z_2

/**
 * Handler of video and audio calls
 */
interface Conference {

    /**
     * Flow of the current call
     */
    val call: z_2<Call>

    /**
     * Flow of the state of conference
     */
    val state: j0_2<*>

    /**
     * Creates a call with the given participants
     */
    fun create(userIDs: List<String>, conf: (CreationOptions.() -> Unit)? = null): Result<Call>

    /**
     * Creates a call from a join link
     */
    fun create(url: String): Result<Call>

    /**
     * Flow of the past calls
     */
    val callHistory: z_2<List<Call.Record>>

    /**
     * Call creation options
     */
    data class CreationOptions(
        var recordingType: Call.Recording.Type = Call.Recording.disabled(),
        var maxDuration: Long? = null,
        var preferredType: Call.PreferredType = Call.PreferredType.audioVideo()
    )
}
