package com.calmevo.video_common_ui.mapper

import com.calmevo.video.conference.Call
import com.calmevo.video.conference.Input
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Emits every available input of the call, audio or not.
 */
internal suspend fun FlowCollector<Set<Input>>.audioInputs(call: Call) {
    emitAll(call.inputs.availableInputs)
}
