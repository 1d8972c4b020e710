package com.calmevo.video_sdk.call.screen.viewmodel

import com.calmevo.video_common_ui.CallUI
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// This emits the preferred type of the call
internal suspend fun FlowCollector<Any?>.emitPreferredType(call: CallUI) =
    emitAll(call.preferredType)
