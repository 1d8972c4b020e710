package com.privator.android_audiosession.utils.polling

import kotlinx.coroutines.flow.Flow

/**
 * Interface which defines a poller behavior
 */
internal interface Poller {

    companion object {
        /**
         * Five seconds between polls when poll() is called without a delay.
         */
        const val defaultPollingDelayMillis = 5000L
    }

    /**
     * Close the poller. Any running polling will be stopped after it finishes
     */
    fun close()

    /**
     * Poll the implemented source
     * @param delay the delay between each poll
     * @return a flow which will be triggered for each value polled
     */
    fun poll(delay: Long = defaultPollingDelayMillis) : Flow<Unit>
}
