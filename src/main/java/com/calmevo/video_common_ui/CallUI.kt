package com.calmevo.video_common_ui

import com.calmevo.video.conference.Call
import com.calmevo.video.conference.CallParticipants
import com.calmevo.video.conference.Inputs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The call as the call screen sees it: the wrapped call's participants, inputs and preferred
 * type, and the display mode events of its screen.
 */
class CallUI(private val call: Call) {

    /**
     * The call participants; me is null until the local participant is known
     */
    val participants: Flow<CallParticipants> get() = call.participants

    /**
     * The call inputs
     */
    val inputs: Inputs get() = call.inputs

    /**
     * The call preferred type
     */
    val preferredType: StateFlow<Call.PreferredType> get() = call.preferredType

    /**
     * Display mode changes asked of the call screen; nothing in the tree emits one yet.
     */
    val displayModeEvent: SharedFlow<DisplayModeEvent> = MutableSharedFlow()

    /**
     * A display mode change of the call screen; no caller reads its members.
     */
    interface DisplayModeEvent
}
