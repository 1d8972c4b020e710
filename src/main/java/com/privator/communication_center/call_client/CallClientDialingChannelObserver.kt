/*
 * Applies dial channel callbacks to the shared CallClient by updating its connection state,
 * synchronization, contacts, company details and call registry. Disconnect and reconnect notices
 * move the client state between Connected, Connecting and Disconnected. A successful
 * authentication marks synchronization as in progress, builds or reuses contacts, publishes
 * company details, restarts the contact subscriptions and installs AuthenticatedCallsHandler as
 * the channel's callbacks, in that order. An authentication failure either retries (terms
 * acceptance, rejection or cancellation) or sets a Disconnected error state and cleans up. The
 * observer's own state is only contactUpdater; everything else lives on callClient.
 */
package com.privator.communication_center.call_client

import android.graphics.Color
import android.net.Uri

import com.privator.communication_center.call.BaseCall
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallOptions
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.Effect
import com.privator.communication_center.call.Effects
import com.privator.communication_center.call.Recording
import com.privator.communication_center.call.participant.CallParticipantStatus
import com.privator.communication_center.networking.NetworkChannel
import com.privator.communication_center.networking.dial_channel.DialChannelCancellation
import com.privator.communication_center.networking.dial_channel.DialChannelException
import com.privator.communication_center.networking.dial_channel.DialChannelFailure
import com.privator.communication_center.networking.dial_channel.DialChannelListener
import com.privator.communication_center.networking.dial_channel.DialChannelRejection
import com.privator.communication_center.networking.dial_channel.DialChannelTermsException
import com.privator.communication_center.networking.dial_channel.DialChannelTimeout
import com.privator.communication_center.networking.dial_channel.DialChannelUnavailable
import com.privator.communication_center.networking.models.ActiveCall
import com.privator.communication_center.networking.models.CallClientCompanyDetails
import com.privator.communication_center.networking.models.CallClientConnectedUser
import com.privator.communication_center.networking.models.CallClientUser
import com.privator.communication_center.networking.models.ForceDisconnectEvent
import com.calmevo.video_networking.connector.Connector.State
import com.calmevo.video_networking.connector.Connector.Synchronization

import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class CallClientDialingChannelObserver(private val callClient: CallClient) : DialChannelListener {

    override fun onChannelConnected(channel: NetworkChannel<*, *>) = Unit

    override fun onChannelDisconnected(channel: NetworkChannel<*, *>) {
        // A disconnect while authentication is being attempted or terms agreement is required
        // leaves both state and synchronization untouched.
        if (callClient.state.value is State.Connecting.AuthenticationAttempted || callClient.state.value is State.Connecting.TermsAgreementRequired) return

        callClient.synchronization.value = Synchronization.NotActive

        // Synchronization is reset on every disconnect, but clean runs only on the transition into
        // Disconnected, so repeated disconnect notices don't clean twice.
        if (callClient.state.value is State.Disconnected) return

        callClient.state.value = State.Disconnected
        callClient.logger?.debug(256, message = "CallClient ${callClient.state.value}")
        callClient.clean()
    }

    override fun onChannelReconnecting(channel: NetworkChannel<*, *>) {
        // Only a Connected client drops back to Connecting; reconnect notices in any other state
        // are ignored.
        if (callClient.state.value !is State.Connected) return

        callClient.state.value = State.Connecting
        callClient.synchronization.value = Synchronization.NotActive
        callClient.logger?.debug(256, message = "CallClient ${callClient.state.value}")
    }


    override fun onEventReceived(event: CustomEvent, success: ((Any?) -> Unit)?, error: ((String, String) -> Unit)?) {
        // Either callback may be null, in which case the wrapping lambda does nothing; error code
        // and message are both passed on through string templates.
        callClient.commCenterCustomEventsObservers.getObservers(CustomEventDispatcher(event, { success?.invoke(it) }, { code, message -> error?.invoke("$code", "$message") }))
    }

    override fun onActiveCallListReceived(activeCalls: List<ActiveCall>) {
        // Nothing is synchronized without a dialing channel and a connected user id taken from the
        // first replayed user.
        val dialingChannel = callClient.dialingChannel ?: return
        val UserId = callClient.connectedUser.replayCache.firstOrNull()?.userId ?: return

        val activeCallsIds = activeCalls.map { it.callId }
        // A registered call whose known remote ID is absent from the list is disposed as
        // ENDED/Interrupted; a call with no remote ID yet yields null, which is not == false, so
        // it is kept.
        callClient.registry.values.filter { call -> call.remoteID.replayCache.firstOrNull()?.let { activeCallsIds.contains(it) } == false }.forEach { call -> call.dispose(Call.Status.ENDED, Call.EndReason.Interrupted) }

        activeCalls.forEach { call ->

            val callOptions = CallOptions(
                    recording = call.callOptions?.recording ?: Recording.NONE,
                    duration = call.callOptions?.duration ?: 0,
                    callType = call.callOptions?.callType,
                    live = call.callOptions?.live ?: true,
                    creationDate = call.callOptions?.creationDate
            )

            // The registry key is a name-based UUID of the server call id's bytes with the
            // creation date appended, e.g. "<uuid>" plus the date string, or the bare UUID when no
            // date is given; the same server call with another creation date gets a distinct key.
            val dateIdentifier = (call.callOptions?.creationDate
                    ?: "")
            val callId = UUID.nameUUIDFromBytes(call.callId.toByteArray()).toString() + dateIdentifier

            // Skip the active call when an idle call with the same join url is already registered
            val existingCallForJoinId = callClient.registry.values.lastOrNull { it.joinUrl != null && it.joinUrl == call.joinUrl && it.status == Call.Status.IDLE }
            if (existingCallForJoinId != null) return@forEach

            // A call already registered under the derived key is skipped, so a repeated list
            // raises no duplicate incoming notification.
            if (callClient.registry[callId] != null) return@forEach
            // The call counts as incoming when the caller isn't this user; it is joinable only if
            // this user's callee status is Answered or InCall, and a user missing from the callees
            // gives a null status and so not joinable.
            val isIncoming = call.participants.caller.userId != UserId
            val status = call.participants.getCallee(userAlias = UserId)?.status
            val canJoin = status is CallParticipantStatus.NotInCall.Answered || status is CallParticipantStatus.InCall

            // Only live incoming calls this user hasn't answered or joined are announced; live
            // defaults to true when the server sends no options.
            if (isIncoming && callOptions.live && !canJoin) {
                val incomingCall = BaseCall(
                        callClient.configuration,
                        UserId,
                        callId,
                        callOptions,
                        Call.Direction.INCOMING,
                        call.participants,
                        call.joinUrl,
                        dialingChannel
                )

                // The server call id is passed here, while the call object itself carries the
                // derived registry key.
                callClient.notifyIncomingCall(
                        call.callId,
                        incomingCall,
                        ActiveCallIncomingForwarder(callClient)
                )
            }
        }
    }

    override fun onUserAuthenticated(user: CallClientConnectedUser, company: CallClientCompanyDetails) {

        callClient.synchronization.value = Synchronization.Active.InProgress
        // Only the scope's children are cancelled, so the scope stays usable and the subscriptions
        // started below replace any from an earlier authentication instead of stacking.
        callClient.contactsScope.coroutineContext.cancelChildren()

        // Existing contacts survive re-authentication; they are built only the first time, with
        // the camera restricted when the user may not use it.
        callClient.contacts = (callClient.contacts ?: CallClientContacts(me = CallClientContact.Me(
                userId = user.userAlias,
                restrictions = ContactRestrictions(CameraRestriction(usage = !user.allowCamera)),
                updater = contactUpdater
        ), updater = contactUpdater))

        // Blur at factor 0.75 is always the first effect, followed by the company backgrounds; a
        // missing list leaves blur alone.
        val effects = mutableListOf<Effect>().apply {
            add(Effect.Blur(factor = 0.75f))
            addAll(company.visualEffects.effects?.map { Effect.Background(it.id, Uri.parse(it.image)) }
                    ?: emptyList())
        }

        // The preselected effect is matched by id and falls back to Effect.None; Color.parseColor
        // throws IllegalArgumentException for an unparsable colour, which would end this method
        // before the subscriptions and callbacks below are set.
        callClient.mutableCompanyDetails.value = CompanyDetails(
                alias = company.alias,
                name = company.name,
                effects = Effects(
                        preselected = effects.firstOrNull { it.id == company.visualEffects.preselectedEffect }
                                ?: Effect.None,
                        available = effects),
                theme = CompanyDetails.Theme(
                        day = CompanyDetails.Theme.Style(
                                logo = Uri.parse(company.theme.day.logo),
                                secondaryColor = Color.parseColor(company.theme.day.secondaryColor)),
                        night = CompanyDetails.Theme.Style(
                                logo = Uri.parse(company.theme.night.logo),
                                secondaryColor = Color.parseColor(company.theme.night.secondaryColor))))

        // Both subscriptions start only if contacts exist, which the assignment above guarantees.
        callClient.contacts?.let { contacts -> subscribeForOthersUpdates(contacts) }
        callClient.contacts?.let { contacts -> subscribeForMyUpdates(contacts) }

        // The authenticated handler is installed last, after contacts and company details are in
        // place.
        callClient.dialingChannel?.setCallbacks(
                AuthenticatedCallsHandler(callClient, user, this@CallClientDialingChannelObserver),
                NoOpStringCallback
        )
    }

    override fun onUserAuthenticationError(reason: DialChannelException) {
        callClient.logger?.info(256, message = "CallClient failed authentication")
        callClient.logger?.debug(256, message = "CallClient $reason")

        // Terms are accepted on whichever connectors exist, and each connector's filtered terms
        // state then drives a reconnect on the background scope; client state is not changed here.
        if (reason is DialChannelTermsException) {
            callClient.accessTokenConnector?.let { accessTokenConnector ->
                accessTokenConnector.acceptTerms(reason.terms)
                accessTokenConnector.connectionTerms?.state
                        ?.let { UserAuthErrorAgreedFilter13(it) }
                        ?.onEach { AuthErrorRetryReconnect(callClient)(it) }
                        ?.launchIn(callClient.backgroundScope)
            }
            callClient.accessLinkConnector?.let { accessLinkConnector ->
                accessLinkConnector.acceptTerms(reason.terms)
                accessLinkConnector.connectionTerms?.state
                        ?.let { UserAuthErrorAgreedFilter15(it) }
                        ?.onEach { AuthErrorStateReconnect(callClient)(it) }
                        ?.launchIn(callClient.backgroundScope)
            }
            return
        }

        // Rejection and cancellation reconnect at once without changing state.
        if (reason is DialChannelRejection || reason is DialChannelCancellation) {
            callClient.internalConnect()
            return
        }

        // Each remaining failure maps to a Disconnected error, with Unknown carrying the reason's
        // message or an empty string.
        callClient.state.value = when (reason) {
            is DialChannelFailure -> State.Disconnected.Error.EndOfSupport
            is DialChannelUnavailable -> State.Disconnected.Error.UnsupportedVersion
            is DialChannelTimeout -> State.Disconnected.Error.InvalidCredentials
            else -> State.Disconnected.Error.Unknown(reason.message ?: "")
        }

        // A pending connection attempt fails with the reason's message before cleanup, which falls
        // back to a generic message.
        callClient.deferredConnectionResult?.completeExceptionally(CancellationException(reason.message))
        callClient.clean(reason.message ?: "Failed to authenticate.")
    }

    /**
     * Per-call participant, upgrade, answer, end and decline events need no handling here.
     */
    override fun onCallParticipantStatusChanged(remoteId: String, userAlias: String, participantStatus: CallParticipantStatus) = Unit

    override fun onCallTypeUpgraded(remoteId: String, userAlias: String) = Unit

    override fun onCallAnswered(remoteId: String, userAlias: String) = Unit

    override fun onCallEnded(remoteId: String, userAlias: String?, reason: Call.EndReason) = Unit

    override fun onCallDeclined(remoteId: String, userAlias: String, reason: Call.EndReason) = Unit

    override fun onUserUpdate(user: CallClientUser) {
        // The user is matched against me first, then against the other contacts by alias; an
        // unknown alias is ignored.
        val contact = callClient.contacts?.me?.takeIf { it.userId == user.userAlias }
                ?: callClient.contacts?.others?.value?.firstOrNull { it.userId == user.userAlias }
                ?: return
        contact.displayName.value = user.displayName
        contact.displayImage.value = user.avatar?.let { Uri.parse(it) }
        contact.restrictions.camera.value = CameraRestriction(!user.allowCamera)
    }

    override fun onUserAuthenticationIsAboutToExpire(expiresAt: Date) {
        // The token refresh runs on the background scope; this callback does not wait for it.
        callClient.backgroundScope.launch { callClient.updateTokenOnAboutToExpire() }
    }

    override fun onUserForceDisconnected(reason: ForceDisconnectEvent.Reason) {
        when (reason) {
            // UserDisabled and Unknown are handled asynchronously, AccessLinkSessionClosed
            // disconnects directly, and any other reason is ignored.
            ForceDisconnectEvent.Reason.UserDisabled, ForceDisconnectEvent.Reason.Unknown -> callClient.backgroundScope.launch {
                callClient.onUserForceDisconnected()
            }
            ForceDisconnectEvent.Reason.AccessLinkSessionClosed -> callClient.disconnect(true)
            else -> Unit
        }
    }

    /**
     * One updater instance is shared by the Me contact and the contacts object built during
     * authentication.
     */
    val contactUpdater = CallClientContactUpdater(callClient)

    private fun subscribeForMyUpdates(contacts: CallClientContacts) {
        callClient.contactsScope.launch {
            // The qualified name targets the package-level function, not this private member,
            // which would otherwise call itself.
            com.privator.communication_center.call_client.subscribeForMyUpdates(contacts)
        }
    }

    private fun subscribeForOthersUpdates(contacts: CallClientContacts) {
        callClient.contactsScope.launch {
            unsubscribeForOthersUpdates(contacts)
        }
        // Restarts the per-contact observation every time the list of other contacts changes
        var othersUpdatesJob: Job? = null
        // One holder is handed to every restarted subscription, so they all share whatever scope
        // it holds.
        val othersScope = Ref.ObjectRef<CoroutineScope?>()
        contacts.others.onEach { others ->
            othersUpdatesJob?.cancel()
            // The previous job is cancelled before the next is launched, so at most one
            // per-contact observation started here runs at a time; the four-argument call resolves
            // to the package-level function.
            othersUpdatesJob = callClient.contactsScope.launch { subscribeForOthersUpdates(others, othersScope, callClient, contacts) }
        }.launchIn(callClient.contactsScope)
    }

}
