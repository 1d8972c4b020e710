package com.privator.communication_center.networking.models

import com.privator.communication_center.call.CallType
import com.privator.communication_center.call.Recording
import kotlinx.serialization.Serializable

/**
 * Request for dialing a call
 */
@Serializable
data class DialCallRequest(
    val callee: List<String>,
    val recording: Recording? = Recording.NONE,
    val duration: Int? = 0,
    val callType: CallType? = CallType.AUDIO_VIDEO
)
