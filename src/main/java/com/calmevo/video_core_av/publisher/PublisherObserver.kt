package com.calmevo.video_core_av.publisher

/**
 * Interface that defines the events of a [Publisher]
 *
 */
interface PublisherObserver {

    /**
     * Method called when a [Publisher] is added to the room
     *
     * @param publisher the added publisher
     */
    fun onLocalPublisherAdded(publisher: Publisher)

    /**
     * Method called when a [Publisher] state changes
     *
     * @param publisher the published stream
     * @param state the state of stream
     */
    fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState)

    /**
     * Method called when a [Publisher] audio changes
     *
     * @param publisher the published stream
     * @param muted the state of the audio
     */
    fun onLocalPublisherAudioMuted(publisher: Publisher, muted: Boolean)

    /**
     * Method called when a [Publisher] video changes
     *
     * @param publisher the published stream
     * @param muted the state of the video
     */
    fun onLocalPublisherVideoMuted(publisher: Publisher, muted: Boolean)

    /**
     * Method called when a [Publisher] connection changes
     *
     * @param publisher the published stream
     * @param connected the indicator of a connected stream
     */
    fun onLocalPublisherConnected(publisher: Publisher, connected: Boolean)

    /**
     * Method called when a [Publisher] error occurs
     *
     * @param publisher the published stream
     * @param message the error message
     */
    fun onLocalPublisherError(publisher: Publisher, message: String)
}
