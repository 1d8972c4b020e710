/*
 * Counts down a limited number of attempts in the given scope. Each start waits one interval, then
 * lowers the remaining count and reports it. cancel zeroes the count and stops the pending wait,
 * so later starts do nothing until restart restores the initial count.
 */
package com.calmevo.video.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class RetryTimer(
    private val initialAttempts: Long = 5,
    private val interval: Long = 1000L,
    private val scope: CoroutineScope
) {

    private var job: Job? = null

    private var attemptsLeft = initialAttempts

    fun start(onAttemptsLeft: (Long) -> Unit) {
        if (attemptsLeft <= 0) return
        job = scope.launch {
            delay(interval)
            if (this@RetryTimer.attemptsLeft <= 0) return@launch
            this@RetryTimer.attemptsLeft--
            onAttemptsLeft(this@RetryTimer.attemptsLeft)
        }
    }

    fun cancel() {
        attemptsLeft = 0
        job?.cancel()
    }

    fun restart() {
        cancel()
        attemptsLeft = initialAttempts
    }
}
