/*
 * Maps server end-reason strings onto Call.EndReason values. toSnakeCase adds an underscore before
 * each uppercase letter except at the start, then lowercases, so "UserName" becomes "user_name".
 */
package com.privator.communication_center.networking.models

import com.privator.communication_center.call.Call

/**
 * Converts the reason string representation into [Call.EndReason]
 */
internal fun String?.toEndReason(): Call.EndReason {
    // A missing reason counts as a plain hang-up with no text.
    if (this == null) return Call.EndReason.HungUp()
    // Unrecognised strings fall back to HungUp and keep the raw text, so "busy" yields
    // HungUp("busy").
    return when (this) {
        "timeout", "switching_user_timeout" -> Call.EndReason.Interrupted.Timeout
        "hangup" -> Call.EndReason.HungUp()
        "answered_on_another_call" -> Call.EndReason.Interrupted.Declined
        "answered_on_another_device" -> Call.EndReason.Interrupted.AnsweredOnAnotherDevice
        "user_disconnected" -> Call.EndReason.Interrupted.UserDisconnected
        "dial_timeout" -> Call.EndReason.Interrupted.NoAnswer
        else -> Call.EndReason.HungUp(this)
    }
}

/**
 * Converts a camel case string into a snake case one
 */
internal fun String.toSnakeCase() =
    replace("(?<=.)(?=\\p{Upper})".toRegex(), "_").lowercase()
