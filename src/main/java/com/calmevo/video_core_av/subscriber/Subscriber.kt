package com.calmevo.video_core_av.subscriber

import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.networking.models.PubSubOptions
import com.calmevo.video_core_av.room.RoomActor

/**
 * Describes a subscriber to a remote author stream
 */
interface Subscriber: RoomActor {
    /**
     * The stream the subscriber is subscribed to
     */
    override val stream: Stream

    /**
     * State of the subscriber
     */
    val state: SubscriberState

    /**
     * Options of the subscriber
     */
    val options: PubSubOptions

    /**
     * Set the quality for the video the subscriber is subscribed to
     */
    fun setQuality(videoResolutionQuality: VideoResolutionQuality, videoFpsQuality: VideoFpsQuality): Subscriber

    /**
     * Set the options of the subscriber
     *
     * @param pubSubOptions A container of [PubSubOptions]
     */
    fun setOptions(pubSubOptions: PubSubOptions): Subscriber

    /**
     * Add a [SubscriberObserver]
     *
     * @return the [Subscriber] itself
     */
    fun addSubscribeObserver(observer: SubscriberObserver): Subscriber

    /**
     * Remove a [SubscriberObserver]
     *
     * @return the [Subscriber] itself
     */
    fun removeSubscribeObserver(observer: SubscriberObserver): Subscriber
}
