package com.calmevo.video_networking.connector

import kotlinx.coroutines.flow.StateFlow

/**
 * Represent a terms of server connection
 */
interface Terms {
    val name: String
    val state: StateFlow<State>
    fun agree()
    fun decline()

    /**
     * Represent terms' states
     */
    sealed class State {
        // Plain objects compare by identity and keep the default toString.
        object Declined: State()
        object Agreed: State()
        object Pending: State()
    }
}
