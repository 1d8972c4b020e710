package com.calmevo.video_core_av.room

import com.calmevo.video_core_av.BaseUser
import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.publisher.Publisher
import com.calmevo.video_core_av.room.internal.RoomImpl
import com.calmevo.video_core_av.subscriber.Subscriber

interface Room {

    /**
     * Current room state
     */
    val roomState: RoomState

    /**
     * Current room details
     */
    val roomInfo: RoomInfo?

    /**
     * All publisher streams of the room
     */
    fun getStreams(): List<Stream>

    /**
     * All publishers of the room created from `create` method
     */
    fun getPublishers(): List<Publisher>

    /**
     * All subscribers of the room created from `create` method
     */
    fun getSubscribers(): List<Subscriber>

    /**
     * All actors of the room based on the room streams
     */
    fun getAllActors(): List<RoomActor>

    /**
     * Returns the publisher of a Stream published in the room
     *
     * @param stream The published stream
     * @return The publisher for the specified stream
     */
    fun getPublisher(stream: Stream): Publisher?

    /**
     * Returns the subscriber of a Stream published in the room
     *
     * @param stream The published stream
     * @return The subscriber for the specified stream
     */
    fun getSubscriber(stream: Stream): Subscriber?

    /**
     * Creates a publisher for the local user
     *
     * @param user The local user
     * @return The created publisher
     */
    fun create(user: BaseUser): Publisher

    /**
     * Creates a subscriber of a Stream published in the room
     *
     * @param stream The published stream that you want to subscribe
     * @return The created subscriber
     */
    fun create(stream: Stream): Subscriber

    /**
     * Adds an observer to this room
     *
     * @param observer The observer to be added
     * @return Current room
     */
    fun addRoomObserver(observer: RoomObserver): Room

    /**
     * Removes an observer from this room
     *
     * @param observer The observer to be removed
     * @return Current room
     */
    fun removeRoomObserver(observer: RoomObserver): Room

    /**
     * Joins the room.
     */
    fun join()

    /**
     * Leaves the room.
     */
    fun leave()

    /**
     * Subscribes for a stream of the room.
     *
     * @param subscriber The subscriber created from the [Room.create] function that refers to a stream of the room
     */
    fun subscribe(subscriber: Subscriber)

    /**
     * Unsubscribes for a stream of the room.
     *
     * @param subscriber The subscriber created from the [Room.create] function that refers to a stream of the room
     */
    fun unsubscribe(subscriber: Subscriber)

    /**
     * Publish a stream of the local user.
     *
     * @param publisher The publisher created from the [Room.create] function that refers to a stream of the local user
     */
    fun publish(publisher: Publisher)

    /**
     * Unpublish a stream of the local user.
     *
     * @param publisher The publisher created from the [Room.create] function that refers to a stream of the local user
     */
    fun unpublish(publisher: Publisher)

    /**
     * Mute/Unmute speaker and microphone of all the actors of the room
     *
     * @param microphone true to muted, false to unmuted, Null to skip
     * @param speaker true to muted, false to unmuted, Null to skip
     */
    fun muteAudioAllActors(microphone: Boolean? = true, speaker: Boolean? = true)

    /**
     * Mute/Unmute microphone of all the publishers of the room
     *
     * @param mute true to mute, false to unmute
     */
    fun muteAllPublishersAudio(mute: Boolean = true)

    /**
     * Mute/Unmute camera of all the publishers of the room
     *
     * @param mute true to mute, false to unmute
     */
    fun muteAllPublishersVideo(mute: Boolean = true)

    /**
     * Mute/Unmute speaker of all the subscribers of the room
     *
     * @param mute true to mute, false to unmute
     */
    fun muteAllSubscribersAudio(mute: Boolean = true)

    /**
     * Mute/Unmute camera of all the subscribers of the room
     *
     * @param mute true to mute, false to unmute
     */
    fun muteAllSubscribersVideo(mute: Boolean = true)

    /**
     * Process-wide registry that keeps one room per token.
     */
    companion object Registry {

        private val mRooms = mutableListOf<RoomImpl>()

        // Read-only view of the backing list, not a snapshot; it reflects later additions and
        // clears.
        val rooms: List<Room> get() = mRooms

        // Returns the registered room whose token equals the given one. Otherwise it creates and
        // registers a new one, so repeated calls with an equal token return the same instance.
        fun get(token: RoomToken): Room {
            // Linear search that compares tokens with equals, so only tokens that are equal, not
            // just identical, share a room.
            var room = mRooms.find { it.token == token }
            if (room == null) {
                // A new room is stored before it is returned, so the next lookup with this token
                // finds it.
                room = RoomImpl(token)
                mRooms.add(room)
            }

            return room
        }

        // Leaves every registered room and then forgets them all. After this, get builds fresh
        // rooms even for tokens used before.
        fun destroyAll() {
            mRooms.forEach { it.leave() }
            // Cleared only after the loop has called leave on every room in the list.
            mRooms.clear()
        }

    }
}
