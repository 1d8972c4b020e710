package com.calmevo.video_utils

import android.os.Looper

/**
 * Checks that the condition argument is true, if not an [AssertionError] is thrown.
 * @param condition the condition to check.
 */
fun assertIsTrue(condition: Boolean) {
    if (!condition) {
        throw AssertionError("Expected condition to be true")
    }
}

fun checkMainThread() {
    // Without a main looper there is nothing to compare against, so the check is skipped.
    if (Looper.getMainLooper() == null) return
    assertIsTrue(Thread.currentThread() == Looper.getMainLooper().thread)
}
