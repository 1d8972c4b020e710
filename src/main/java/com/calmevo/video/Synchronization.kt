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

        object InProgress : Active() {
            override fun toString(): String = "InProgress"
        }

        data class Completed(val date: Date) : Active()
    }
}
