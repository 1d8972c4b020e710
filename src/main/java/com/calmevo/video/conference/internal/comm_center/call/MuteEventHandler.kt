/*
 * Registers an observer for admin mute events on a call, after logging the registration. The
 * observer gets the phone call's stream adapter registry as its room connection. It also gets a
 * new empty map, which it fills as a cache of participants by user id. Each call that gets this
 * handler therefore has its own cache.
 */
package com.calmevo.video.conference.internal.comm_center.call

import com.privator.communication_center.call.Call
import com.calmevo.video.conference.CallParticipant
import com.calmevo.video.conference.internal.PhoneCall
import com.calmevo.video.conference.internal.core_av.room.streamAdapterRegistry
import com.calmevo.video.utils.logger.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json

private const val LOG_TAG = 16384

internal val muteEventJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    isLenient = true
    explicitNulls = true
}

internal fun Call.addMuteEventHandler(phoneCall: PhoneCall, scope: CoroutineScope) {
    logger?.info(LOG_TAG, message = "Add mute participant event handler to call...")
    val participants = mutableMapOf<String, CallParticipant>()
    val roomConnection = phoneCall.streamAdapterRegistry
    addCustomEventObserver(
        MuteParticipantEventObserver(
            logPriority = LOG_TAG,
            scope = scope,
            roomConnection = roomConnection,
            participants = participants,
            phoneCall = phoneCall
        )
    )
}
