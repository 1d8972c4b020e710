/*
 * Checks that a CallUI over an audio-only call between two connected users mirrors that call. Its
 * participants flow must name the local user once the call connects, its inputs must be the call's
 * own object, and its preferred type must match the one given at creation.
 */
package com.calmevo.video_common_ui

import com.calmevo.video.InCallTest
import com.calmevo.video.conference.Call
import com.calmevo.video.conference.Input
import com.calmevo.video_common_ui.mapper.InputMapper
import com.calmevo.video_sdk.StandInClients.await
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** Issue 12: CallUI shows a live call's participants and inputs. */
class CallUITest : InCallTest() {

    @Test
    fun exposesTheCallsParticipantsAndInputs() {
        val alice = connected("alice")
        connected("bob")
        val call = alice.conference.create(listOf("bob")) { preferredType = Call.PreferredType.audioOnly() }.getOrThrow()
        val callUI = CallUI(call)
        // The collector starts before connect() and waits for the emission in which me is set; the
        // await below polls until that deferred has completed.
        val participants = scope.async { callUI.participants.first { it.me != null } }
        call.connect()
        assertEquals("alice", await { participants.takeIf { it.isCompleted }?.getCompleted() }.me!!.userId)
        assertEquals(listOf("bob"), call.participants.value.others.map { it.userId })
        assertSame(call.inputs, callUI.inputs)
        assertEquals(Call.PreferredType.audioOnly(), callUI.preferredType.value)
        // No microphone has been requested: the missing input counts as inactive.
        val active = scope.async { with(InputMapper) { call.isInputActive(Input.Audio::class.java) }.first() }
        await { active.isCompleted }
        assertEquals(false, active.getCompleted())
    }
}
