package com.calmevo.video

import java.util.Date

sealed class Synchronization {

    sealed class NotActive : Synchronization() {
        // The companion instance stands for the plain not active state
        companion object : NotActive() {
            override fun toString(): String = "NotActive"
        }
    }

    sealed class Active : Synchronization() {

        /**
         * InProgress and Completed extend Synchronization, not Active, so an is Active check
         * matches neither.
         */
        object InProgress : Synchronization() {
            override fun toString(): String = "InProgress"
        }

        data class Completed(val date: Date) : Synchronization()
    }
}
