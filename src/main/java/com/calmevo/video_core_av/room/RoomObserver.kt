package com.calmevo.video_core_av.room

import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.publisher.Publisher
import com.calmevo.video_core_av.subscriber.Subscriber

/**
 * Observes changes to a room
 */
interface RoomObserver {

    /**
     * Called when current room is entered
     */
    fun onRoomEnter()

    /**
     * Called when current room is exit
     */
    fun onRoomExit()

    /**
     * Called when an error occurs in the current room
     *
     * @param error error occurred in the room.
     */
    fun onRoomError(error: String)

    /**
     * Called when current room state changed
     *
     * @param roomState The new room state
     */
    fun onRoomStateChanged(roomState: RoomState)

    /**
     * Called when current room recording failed
     *
     * @param description The description of the failure
     */
    fun onRoomActorRecordingFailed(actor: RoomActor, title: String, description: String)

    /**
     * Called when a remote room actor joins
     *
     * @param stream The remote stream published in the room and associated with the actor
     */
    fun onRemotePublisherJoined(stream: Stream)

    /**
     * Called when a remote room actor left the room
     *
     * @param stream The remote stream published in the room and associated with the actor
     */
    fun onRemotePublisherLeft(stream: Stream)

    /**
     * Called when a remote room actor updated its stream
     *
     * @param stream The remote stream published in the room and associated with the actor
     */
    fun onRemotePublisherUpdateStream(stream: Stream)

    /**
     * Called when a room actor updated its stream
     *
     * @param actor The updated room actor
     */
    fun onRoomActorUpdateStream(actor: RoomActor)

    /**
     * Called when current room is reconnecting
     */
    fun onRoomReconnecting()

    /**
     * Called when a local publisher joins
     *
     * @param publisher New created publisher
     */
    fun onLocalPublisherJoined(publisher: Publisher)

    /**
     * Called when a local publisher is removed
     *
     * @param publisher Removed publisher
     */
    fun onLocalPublisherRemoved(publisher: Publisher)

    /**
     * Called when a local publisher updates its stream
     *
     * @param publisher The updated publisher
     */
    fun onLocalPublisherUpdateStream(publisher: Publisher)

    /**
     * Called when a local subscriber is created
     *
     * @param subscriber New created subscriber
     */
    fun onLocalSubscriberJoined(subscriber: Subscriber)

    /**
     * Called when a local subscriber is removed
     *
     * @param subscriber Removed subscriber
     */
    fun onLocalSubscriberRemoved(subscriber: Subscriber)

    /**
     * Called when a local subscriber updates its stream
     *
     * @param subscriber The updated subscriber
     */
    fun onLocalSubscriberUpdateStream(subscriber: Subscriber)
}
