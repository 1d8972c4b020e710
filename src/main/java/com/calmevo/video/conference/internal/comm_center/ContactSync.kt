/*
 * Keeps conference and chat participants' camera restriction, display name and display image in
 * step with the matching contacts. Each sync function walks nested flows (calls or chat lists,
 * then participant lists), and each participant gets one coroutine that looks up the contact by
 * userId and binds it. Every level owns a child scope that is cancelled and replaced when its flow
 * emits, so bindings from a stale call, chat list or participant list stop before new ones start.
 */
package com.calmevo.video.conference.internal.comm_center

import com.calmevo.video.Contact
import com.calmevo.video.conference.Call
import com.calmevo.video.conference.internal.BaseCallParticipant
import com.calmevo.video.conference.internal.CollaborationConference
import com.calmevo.video.conversation.internal.DefaultConversation
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.BaseChatParticipant
import com.calmevo.video.contacts.CollaborationCameraRestriction
import com.calmevo.video.contacts.CollaborationContacts
import com.calmevo.video.utils.extensions.childScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

/**
 * Runs until scope is cancelled. Each new call cancels the previous call's scope, which also stops
 * that call's participant bindings.
 */
internal fun CollaborationContacts.syncConferenceParticipants(conference: CollaborationConference, scope: CoroutineScope) {
    var callScope = scope.childScope("call")
    conference.call.onEach {
        callScope.cancel()
        callScope = scope.childScope("call")
        // Captured in a val so the completion handler cancels this call's scope, not whatever
        // scope callScope points to later.
        val currentCallScope = callScope
        // Cancel the call scope once the call has ended
        it.state.takeWhile { it !is Call.State.Disconnected.Ended }
            .onCompletion { currentCallScope.cancel() }
            .launchIn(scope)
        // Each emitted list binds every participant again. Earlier bindings are cancelled
        // before the new list is bound.
        var participantsScope = currentCallScope.childScope("participants")
        it.callParticipants.onEach {
            participantsScope.cancel()
            participantsScope = currentCallScope.childScope("participants")
            it.list.forEach { participant ->
                participantsScope.launch {
                    // Each participant's contact lookup runs in its own coroutine, so one slow
                    // lookup does not hold up the others.
                    val contact = get(participant.userId).getOrNull()
                    // Bindings run in this coroutine, within callScope, so cancelling
                    // callScope stops them. An unknown userId leaves the participant unbound.
                    contact?.bindConferenceParticipant(participant, this)
                }
            }
        }.launchIn(callScope)
    }.launchIn(scope)
}

/**
 * Works like syncConferenceParticipants for chats. Each emitted chat list cancels all earlier chat
 * and participant bindings, and no chat end state is watched here.
 */
internal fun CollaborationContacts.syncConversationParticipants(conversation: DefaultConversation, scope: CoroutineScope) {
    var chatScope = scope.childScope("chats")
    conversation.chats.onEach {
        chatScope.cancel()
        chatScope = scope.childScope("chats")
        it.forEach { chat ->
            val currentChatScope = chatScope
            var participantsScope = currentChatScope.childScope("participants")
            chat.participants.onEach {
                participantsScope.cancel()
                participantsScope = currentChatScope.childScope("participants")
                it.list.forEach { participant ->
                    participantsScope.launch {
                        val contact = get(participant.userId).getOrNull()
                        // The participant is cast to BaseChatParticipant. An unknown userId leaves
                        // it unbound.
                        contact?.bindChatParticipant(participant as BaseChatParticipant, this)
                    }
                }
            }.launchIn(chatScope)
        }
    }.launchIn(scope)
}

/**
 * Starts one collector per contact property, each live until scope is cancelled. The latest
 * contact value overwrites the participant's value.
 */
internal fun Contact.bindConferenceParticipant(participant: BaseCallParticipant, scope: CoroutineScope) {
    restrictions.camera.onEach {
        // Only the usage is carried over into a new restriction.
        participant.restrictions.camera.value = CollaborationCameraRestriction(it.usage)
    }
        .launchIn(scope)

    displayName.onEach { participant.displayName.value = it }
        .launchIn(scope)

    displayImage.onEach { participant.displayImage.value = it }
        .launchIn(scope)
}


internal fun Contact.bindChatParticipant(participant: BaseChatParticipant, scope: CoroutineScope) {
    // With launchIn, map collects the flow just as onEach would, and the mapped Unit values are
    // dropped.
    restrictions.camera.map {
        participant.restrictions.camera.value = CollaborationCameraRestriction(it.usage)
    }.launchIn(scope)

    displayName.map { participant.displayName.value = it }
        .launchIn(scope)

    displayImage.map { participant.displayImage.value = it }
        .launchIn(scope)
}
