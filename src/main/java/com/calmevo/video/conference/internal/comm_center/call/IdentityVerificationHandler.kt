/*
 * Mirrors identity verification between call participants through custom call events. The local
 * participant's verification flow is watched: values are skipped until it first reports true, then
 * that value and every later change are encoded as JSON and sent as a "call:user:verified" event.
 * An observer for the same event name decodes incoming payloads and writes the flag onto the
 * matching remote participant. Sending and receiving share the lenient Json setup below, which
 * ignores unknown keys.
 */
package com.calmevo.video.conference.internal.comm_center.call

import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.OnCustomEventObserver
import com.calmevo.video.conference.internal.PhoneCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    isLenient = true
}

internal fun Call.addIdentityVerificationHandler(phoneCall: PhoneCall, scope: CoroutineScope) {
    var verifiedJob: Job? = null
    phoneCall.callParticipants.onEach { participants ->
        val me = participants.me ?: return@onEach
        // Each new participants snapshot that contains the local participant cancels the previous
        // watch first, so at most one collection of the verification flow stays active.
        verifiedJob?.cancel()
        verifiedJob = me.isVerified
            .dropWhile { verified -> !verified }
            .onEach {
                val verification = IdentityVerification(me.userId, it)
                val encodedPayload =
                    json.encodeToString(verification)
                sendCustomEvent(CustomEvent("call:user:verified", encodedPayload))
            }
            .launchIn(scope)
    }.launchIn(scope)

    addCustomEventObserver(object : OnCustomEventObserver {
        override val eventNames: List<String> = listOf("call:user:verified")

        override fun onEventReceived(
            event: CustomEvent,
            success: (Any?) -> Unit,
            error: (Any?, Any?) -> Unit
        ) {
            try {
                val verification = json.decodeFromString<IdentityVerification>(event.data.toString())
                val other =
                    phoneCall.callParticipants.value.others.firstOrNull { it.userId == verification.userId }
                // A payload naming a user who is not among the others has no effect.
                other?.isVerified?.value = verification.verified
            } catch (cause: Throwable) {
                // Malformed or unexpected payloads are ignored
            }
        }
    })
}
