package com.calmevo.video_core_av.subscriber

/**
 * To be notified after a subscriber has subscribed to a remote author stream or about changes in the subscriber subscription
 */
interface SubscriberObserver {
    /**
     * Called after a new subscriber has been added successfully
     */
    fun onLocalSubscriberAdded(subscriber: Subscriber)

    /**
     * Called after a subscriber operation has changed the remote author stream connection status
     */
    fun onLocalSubscriberConnected(subscriber: Subscriber, connected: Boolean)

    /**
     * Called after a subscriber operation has changed the video mute status of the remote author stream
     */
    fun onLocalSubscriberVideoMuted(subscriber: Subscriber, videoMuted: Boolean)

    /**
     * Called after a subscriber operation has changed the audio mute status of the remote author stream
     */
    fun onLocalSubscriberAudioMuted(subscriber: Subscriber, audioMuted: Boolean)

    /**
     * Called after a subscriber operation has changed the quality of the video
     */
    fun onLocalSubscriberChangedVideoQuality(subscriber: Subscriber, w: Int, h: Int, frameRate: Int)

    /**
     * Called after a subscriber operation has changed the screen sharing status of the remote author stream
     */
    fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, isScreenSharingStarted: Boolean)

    /**
     * Called when an error occurs during a subscriber operation
     *
     * @param subscriber the [Subscriber]
     * @param error the error message
     */
    fun onLocalSubscriberError(subscriber: Subscriber, error: String)

    /**
     * Called after the state of the subscriber has changed
     *
     * @param subscriber the [Subscriber]
     * @param state the state of the subscriber
     */
    fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState)
}
