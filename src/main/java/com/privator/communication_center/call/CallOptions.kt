package com.privator.communication_center.call

/**
 * CallOptions class holds call options like recording, duration and callType
 */
data class CallOptions @JvmOverloads constructor(
    val recording: Recording? = Recording.NONE,
    val duration: Int = 0,
    val callType: CallType? = CallType.AUDIO_VIDEO,
    val live: Boolean = true,
    val creationDate: String? = null
)
