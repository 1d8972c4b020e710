/*
 * Ties a room's lifecycle to a phone call in both directions. A collector running in the given
 * scope watches the call's state and leaves the room once the call is disconnecting or ended. A
 * room observer moves the call to reconnecting, back to connected, or to an error end. It also
 * marks call recording as failed when the room actor reports a recording error.
 */
package com.calmevo.video.conference.internal.core_av.room

import com.calmevo.video.conference.Call
import com.calmevo.video.conference.internal.PhoneCall
import com.calmevo.video.utils.logger.logger
import com.calmevo.video_core_av.Stream
import com.calmevo.video_core_av.publisher.Publisher
import com.calmevo.video_core_av.room.Room
import com.calmevo.video_core_av.room.RoomActor
import com.calmevo.video_core_av.room.RoomObserver
import com.calmevo.video_core_av.room.RoomState
import com.calmevo.video_core_av.subscriber.Subscriber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.takeWhile

/**
 * Each invocation launches another collector and adds another observer, so calling it twice for
 * one room doubles both.
 */
internal fun Room.syncCallState(phoneCall: PhoneCall, scope: CoroutineScope) {
    logger?.info(16384, message = "Sync phone call state with core av...")
    // Leave the room as soon as the call starts disconnecting or has ended
    phoneCall.state
        .takeWhile { it !is Call.State.Disconnecting && it !is Call.State.Disconnected.Ended }
        .onCompletion {
            // onCompletion also runs when the scope is cancelled, so leave is called whether
            // collection stopped on a call state or because the scope ended.
            logger?.debug(16384, message = "Leaving room due to call state: ${phoneCall.state}....")
            leave()
        }
        .launchIn(scope)
    addRoomObserver(object : RoomObserver {
        override fun onRoomEnter() {
            // Only a call that is reconnecting is moved to connected; any other state, such as on
            // first entry, is left as it is.
            if (phoneCall.state.value !is Call.State.Reconnecting) return
            logger?.info(16384, message = "Set phoneCall to connected...")
            logger?.debug(16384, message = "Call reconnected: set phoneCall=$phoneCall to connected")
            phoneCall.state.value = Call.State.Connected
        }

        override fun onRoomExit() {}

        override fun onRoomReconnecting() {
            logger?.info(16384, message = "Set phoneCall in reconnecting...")
            logger?.debug(16384, message = "Set phoneCall=$phoneCall in reconnecting")
            phoneCall.state.value = Call.State.Reconnecting
        }

        override fun onRoomError(reason: String) {
            logger?.info(16384, message = "Disconnect phoneCall because of an error in the core_av room")
            logger?.error(16384, message = "Disconnect phoneCall=$phoneCall because of an error=$reason in the core_av room")
            // Error.Unknown is an Ended state, so setting it also stops the state collector above,
            // which then leaves the room.
            phoneCall.state.value = Call.State.Disconnected.Ended.Error.Unknown(reason)
        }

        // The callbacks from here on stay empty except the recording failure; only entry,
        // reconnection, errors and recording failures affect the call.
        override fun onRoomStateChanged(state: RoomState) {
            // Not interested in the event
        }

        override fun onRoomActorUpdateStream(roomActor: RoomActor) {
            // Not interested in the event
        }

        override fun onLocalPublisherJoined(publisher: Publisher) {
            // Not interested in the event
        }

        override fun onLocalPublisherUpdateStream(publisher: Publisher) {
            // Not interested in the event
        }

        override fun onLocalPublisherRemoved(publisher: Publisher) {
            // Not interested in the event
        }

        override fun onLocalSubscriberJoined(subscriber: Subscriber) {
            // Not interested in the event
        }

        override fun onLocalSubscriberUpdateStream(subscriber: Subscriber) {
            // Not interested in the event
        }

        override fun onLocalSubscriberRemoved(subscriber: Subscriber) {
            // Not interested in the event
        }

        override fun onRemotePublisherJoined(stream: Stream) {
            // Not interested in the event
        }

        override fun onRemotePublisherUpdateStream(stream: Stream) {
            // Not interested in the event
        }

        override fun onRemotePublisherLeft(stream: Stream) {
            // Not interested in the event
        }

        // Casts the call's recording value to BaseRecording and sets its state to a server error
        // carrying the message; the error string only reaches the log.
        override fun onRoomActorRecordingFailed(roomActor: RoomActor, error: String, message: String) {
            logger?.info(16384, message = "RoomActor recording failed...")
            logger?.error(16384, message = "RoomActor phoneCall=$phoneCall recording failed with error=$error, message=$message")
            (phoneCall.callRecording.value as PhoneCall.BaseRecording).state.value =
                Call.Recording.State.Stopped.Error.Server(message)
        }
    })
}
