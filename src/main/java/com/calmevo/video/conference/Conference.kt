package com.calmevo.video.conference

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Handler of video and audio calls
 */
interface Conference {

    /**
     * Flow of the current call
     */
    val call: SharedFlow<Call>

    /**
     * Flow of the state of conference
     */
    val state: StateFlow<*>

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
    val callHistory: SharedFlow<List<Call>>

    /**
     * Call creation options
     */
    data class CreationOptions(
        var recordingType: Call.Recording.Type = Call.Recording.disabled(),
        var maxDuration: Long? = null,
        var preferredType: Call.PreferredType = Call.PreferredType.audioVideo()
    )
}
