package com.calmevo.video_sdk.call.stream.model

/**
 * A participant's stream as the call screen shows it: its id ("camera", "screenshare", ...) and
 * the participant's name.
 */
data class StreamUi(val id: String, val username: String)

/**
 * A sample stream for previews.
 */
val streamUiMock = StreamUi(id = "camera", username = "username")
