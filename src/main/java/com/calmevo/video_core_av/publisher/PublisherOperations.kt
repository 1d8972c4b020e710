package com.calmevo.video_core_av.publisher

import com.calmevo.video_core_av.room.RoomInfo

/**
 * Interface that defines the operation of a publisher [Publisher]
 *
 */
interface PublisherOperations {

    /**
     * Publishes the stream to the room
     *
     * @return [Publisher]
     */
    fun publish(roomInfo: RoomInfo): Publisher

    /**
     * Unpublishes the stream
     *
     */
    fun unpublish()

    /**
     * Disposes a stream
     *
     */
    fun dispose()
}
