package com.calmevo.video_core_av.subscriber

/**
 * States of a [Subscriber]
 */
enum class SubscriberState {
    /**
     * When no published stream matches the namespace stream of a subscriber
     */
    UN_SUBSCRIBED,

    /**
     * When a published stream matches the namespace stream of a subscriber and the subscription process is running
     */
    SUBSCRIBING,

    /**
     * When a published stream matches the namespace stream of a subscriber and the subscription process has completed
     */
    SUBSCRIBED,

    /**
     * When a published stream that matches the namespace stream of a subscriber starts a disconnection process
     */
    UN_SUBSRIBING,

    /**
     * When the subscriber is disposed and its resources are freed
     */
    DISPOSED,

    /**
     * When the subscriber failed to subscribe
     */
    FAILED
}
