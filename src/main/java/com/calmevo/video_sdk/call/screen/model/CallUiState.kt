package com.calmevo.video_sdk.call.screen.model

import com.calmevo.video_extension_audio.extensions.AudioOutputConnectionError
import com.calmevo.video_sdk.call.stream.model.StreamUi
import com.calmevo.video_sdk.common.uistate.UiState

/**
 * What the call screen shows: the call state, the streams (without the screen share), my mic and
 * camera, and the last in-call user message. [isCallEnded] turns true once the call has ended.
 */
data class CallUiState(
    val callState: CallStateUi = CallStateUi.Connecting,
    val streams: List<StreamUi> = emptyList(),
    val myUserId: String? = null,
    val isAudioVideo: Boolean = false,
    val isMyMicEnabled: Boolean = false,
    val isMyCameraEnabled: Boolean = false,
    val userMessage: UserMessage? = null,
    val isCallEnded: Boolean = false
) : UiState

/**
 * An in-call user message, shown as a snackbar.
 */
sealed class UserMessage {
    data class WhiteboardShowRequest(val adminUserId: String) : UserMessage()
    data class WhiteboardHideRequest(val adminUserId: String) : UserMessage()
    data class Muted(val adminUserId: String?) : UserMessage()
    object RecordingStarted : UserMessage()
    object RecordingEnded : UserMessage()
    object RecordingError : UserMessage()
    data class UsbConnected(val name: String) : UserMessage()
    object UsbDisconnected : UserMessage()
    object CameraRestriction : UserMessage()
    data class AudioOutputFailure(val error: AudioOutputConnectionError) : UserMessage()
}
