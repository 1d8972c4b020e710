/*
 * Exposes the offered video effects and the preselected one, each as an observable state.
 */
package com.calmevo.video.conference

import kotlinx.coroutines.flow.StateFlow

interface Effects {

    val available: StateFlow<Set<Effect.Video>>

    val preselected: StateFlow<Effect.Video>

}
