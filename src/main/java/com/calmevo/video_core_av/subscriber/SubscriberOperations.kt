package com.calmevo.video_core_av.subscriber

import org.json.JSONException

/**
 * Operations that can be performed on an exising subscritpion instance
 */
interface SubscriberOperations {
    /**
     * Subscribe the local user to the remote author stream
     *
     * @return the subscription [Subscriber] object
     */
    @Throws(JSONException::class)
    fun subscribe(): Subscriber

    /**
     * Unsubscribe the local user to the remote author stream
     */
    fun unsubscribe()

    /**
     * Clear the subscriber resources
     */
    fun dispose()
}
