package com.calmevo.video.utils

/**
 * A pending request whose result is awaited with [invoke] and which can be dismissed.
 */
internal interface SuspendFunction {
    suspend fun invoke(): Any

    fun dismissSafely()
}
