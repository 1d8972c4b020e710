package com.calmevo.video_common_ui.mapper

import com.calmevo.video.conference.Input
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * With no input, emits a single null instead of completing without emitting.
 */
internal suspend fun FlowCollector<Input.State?>.inputStateFlow(input: Input?) {
    emitAll(input?.state ?: flowOf(null))
}
