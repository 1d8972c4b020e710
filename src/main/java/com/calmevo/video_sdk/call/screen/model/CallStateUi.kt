package com.calmevo.video_sdk.call.screen.model

/**
 * The call state as the call screen shows it.
 */
sealed class CallStateUi {
    /** An incoming call rings. */
    object Ringing : CallStateUi()

    /** An outgoing call dials the callees. */
    object Dialing : CallStateUi()

    /** The call is being set up; the screen shown last stays. */
    object Connecting : CallStateUi()

    /** The call is up. */
    object Connected : CallStateUi()
}
