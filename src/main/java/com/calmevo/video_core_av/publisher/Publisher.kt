package com.calmevo.video_core_av.publisher

import com.calmevo.video_core_av.BaseUser
import com.calmevo.video_core_av.capturer.Capturer
import com.calmevo.video_core_av.networking.models.MuteStreamOption
import com.calmevo.video_core_av.networking.models.PubSubOptions
import com.calmevo.video_core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.calmevo.video_core_av.room.RoomActor

/**
 * Interface that defines a publisher
 *
 */
sealed interface Publisher : RoomActor, Broadcastable {

    /**
     * User object
     */
    val user: BaseUser

    /**
     * Options of the publication
     *
     */
    val options: PubSubOptions

    /**
     * State of the publisher
     *
     */
    val state: PublisherState

    /**
     * The current configured capturer of the publisher
     *
     */
    val capturer: Capturer?

    /**
     * Add the [PublisherObserver] to the observers of this publisher
     *
     * @param observer [PublisherObserver] the observer
     * @return [Publisher]
     * */
    fun addPublisherObserver(observer: PublisherObserver): Publisher

    /**
     * Remove the [PublisherObserver] from the observers of this publisher
     *
     * @param observer [PublisherObserver] the observer
     * @return [Publisher]
     * */
    fun removePublisherObserver(observer: PublisherObserver): Publisher

    /**
     * Sets the capturer
     *
     * @param capturer the capturer to set
     * @param muteOption [MuteStreamOption] the mute option
     * @return [Publisher]
     */
    fun setCapturer(capturer: Capturer, muteOption: MuteStreamOption? = null): Publisher

    /**
     * Sets the bandwidth throttling strategy for this publisher
     *
     * @param bandwidthThrottlingStrategy the bandwidth strategy
     * @return [Publisher]
     */
    fun setBandwidthThrottlingStrategy(bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy): Publisher
}
