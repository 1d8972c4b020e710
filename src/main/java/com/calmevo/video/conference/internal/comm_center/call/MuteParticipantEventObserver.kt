/*
 * Handles "room:admin:mute_audio" events by muting local audio and announcing who requested it.
 * Each payload is decoded with the shared mute Json setup, and one that fails to parse is logged
 * and dropped. For a valid event, a coroutine in the given scope disconnects the room connection
 * and tries to disable each audio it returns. It reports success or an "already muted" error
 * through the callbacks for each audio. It then emits a ParticipantMuted event for the participant
 * whose user id matches the event's userAlias.
 */
package com.calmevo.video.conference.internal.comm_center.call

import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.OnCustomEventObserver
import com.calmevo.video.conference.CallParticipant
import com.calmevo.video.conference.internal.PhoneCall
import com.calmevo.video.conference.internal.core_av.room.RoomConnection
import com.calmevo.video.utils.logger.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

internal class MuteParticipantEventObserver(
    private val logPriority: Int,
    private val scope: CoroutineScope,
    private val roomConnection: RoomConnection,
    private val participants: MutableMap<String, CallParticipant>,
    private val phoneCall: PhoneCall
) : OnCustomEventObserver {

    override val eventNames: List<String> = listOf("room:admin:mute_audio")

    override fun onEventReceived(event: CustomEvent, success: (Any?) -> Unit, error: (Any?, Any?) -> Unit) {
        val muteEvent = try {
            muteEventJson.decodeFromString<MuteParticipantEvent>(event.data.toString())
        } catch (cause: Throwable) {
            null
        }

        if (muteEvent == null) {
            logger?.error(logPriority, message = "Failed to parse event=${event.eventName}, data=${event.data}.")
            return
        }

        logger?.info(logPriority, message = "On mute participant event received...")
        logger?.debug(logPriority, message = "On mute participant event=${muteEvent} received...")

        scope.launch {
            val audios = roomConnection.disconnect()
            audios.keys.forEach { audio ->
                val internalAudio = audio.mutableAudio.value ?: return@forEach
                if (internalAudio.tryDisable()) success.invoke(null)
                else error.invoke("client_already_muted", "Microphone is already muted.")

                logger?.debug(
                    logPriority,
                    message = "Audio=${internalAudio} that needs to be notified for mute event"
                )

                // Each emission runs in its own child coroutine, so a suspended emit on one
                // audio's events does not delay handling of the remaining audios.
                launch {
                    collectMutedParticipant(internalAudio.events, muteEvent.userAlias)
                }
            }
        }
    }

    private suspend fun collectMutedParticipant(
        events: MutableSharedFlow<in ParticipantMuted>,
        userId: String
    ) {
        // A cache hit skips the scan of others, and a found participant is stored for later
        // events. An unknown id returns without emitting anything.
        val participant = participants[userId]
            ?: phoneCall.callParticipants.value.others.firstOrNull { it.userId == userId }
                ?.also { participants[it.userId] = it }
            ?: return
        val connectedEvent = ParticipantMuted(participant)
        events.emit(connectedEvent)
        logger?.debug(
            logPriority,
            message = "Audio has been muted from Participant=$participant and notified as new event=$connectedEvent"
        )
    }
}
