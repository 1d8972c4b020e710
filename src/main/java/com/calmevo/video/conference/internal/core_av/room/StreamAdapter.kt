package com.calmevo.video.conference.internal.core_av.room

import com.calmevo.video.conference.internal.ParticipantStream
import com.calmevo.video_core_av.publisher.Publisher
import com.calmevo.video_core_av.subscriber.Subscriber

/**
 * Written from its callers: the value type of the stream adapter maps, a StreamPublisher for my
 * streams and a ConferenceStreamObserver for the others'.
 */
internal interface StreamAdapter {
    val stream: ParticipantStream
    val publisher: Publisher?
    val latestSubscriber: Subscriber?
    fun dispose()
}

/** The registry of a call's stream adapters (see streamAdapterRegistry). */
internal typealias StreamAdapters = RoomConnection
