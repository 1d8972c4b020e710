/*
 * Keeps an audio input's enabled flag and lifecycle state as observable flows, starting enabled
 * and Active. Enable and disable return whether they changed the flag.
 */
package com.calmevo.video.conference.internal.core_av.me.inputs

import com.calmevo.video.conference.Input
import com.calmevo.video_utils.MutableSharedStateFlow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.UUID

internal class AudioInput(
    override val id: String = UUID.randomUUID().toString()
) : Input.Audio {

    /**
     * With replay = 1, a new collector gets the most recent event right away.
     */
    override val events = MutableSharedFlow<Input.Audio.Event>(replay = 1)

    override val enabled = MutableStateFlow(true)

    private val stateFlow = MutableSharedStateFlow(Input.State.Active)

    override val state: StateFlow<Input.State> = stateFlow

    override fun tryDisable(): Boolean {
        if (!enabled.value) return false
        enabled.value = false
        return true
    }

    override fun tryEnable(): Boolean {
        // Once the state is Closed, this returns false and leaves the flag unchanged.
        if (state.value is Input.State.Closed) return false
        if (enabled.value) return false
        enabled.value = true
        return true
    }
}
