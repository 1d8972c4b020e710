/*
 * Implements the Collaboration entry point: it connects a user either through an access link or
 * through a user id with a token provider, builds the call and chat clients, and wires them to the
 * shared conference, conversation, contacts and company objects. connect and disconnect hand their
 * work to serialScope, which is backed by one thread, while every binding lives in a child scope
 * of parentScope so that a full disconnect can cancel them together. connectInternal creates the
 * call client once and attaches all bindings to it, and later connects reuse it until
 * disconnect(true) drops it. Lifecycle, call-state and synchronization observers pause the
 * conference and conversation when the app is in the background without an ongoing call.
 */
package com.calmevo.video.collaboration.internal

import com.privator.communication_center.call_client.CallClientInstance
import com.calmevo.video.Collaboration
import com.calmevo.video.State
import com.calmevo.video.Synchronization
import com.calmevo.video.User
import com.calmevo.video.company.CollaborationCompany
import com.calmevo.video.company.internal.observeCallEffects
import com.calmevo.video.company.internal.syncCompany
import com.calmevo.video.conference.Call
import com.calmevo.video.conference.internal.CollaborationConference
import com.calmevo.video.conference.internal.comm_center.CallCreationObserverCollection
import com.calmevo.video.conference.internal.comm_center.CameraRestrictionObserver
import com.calmevo.video.conference.internal.comm_center.bindCallParticipants
import com.calmevo.video.conference.internal.comm_center.bindCollaborationStates
import com.calmevo.video.conference.internal.comm_center.bindConferenceStates
import com.calmevo.video.conference.internal.comm_center.bindInputPermission
import com.calmevo.video.conference.internal.comm_center.bindSynchronization
import com.calmevo.video.conference.internal.comm_center.syncCallsWithConference
import com.calmevo.video.conference.internal.comm_center.connectWithAccessLink
import com.calmevo.video.conference.internal.comm_center.connectWithTokenProvider
import com.calmevo.video.conference.internal.comm_center.manageConferenceCalls
import com.calmevo.video.conference.internal.comm_center.syncConferenceParticipants
import com.calmevo.video.conference.internal.comm_center.syncConversationParticipants
import com.calmevo.video.conference.internal.observeConferenceTimer
import com.calmevo.video.configuration.Configuration
import com.calmevo.video.configuration.map
import com.calmevo.video.contacts.CollaborationContacts
import com.calmevo.video.conversation.internal.DefaultConversation
import com.calmevo.video.conversation.internal.chat_client.bindChatClient
import com.calmevo.video.conversation.internal.chat_client.bindConversationStates
import com.calmevo.video.conversation.internal.chat_client.client.ChatClient
import com.calmevo.video.map
import com.calmevo.video.utils.AppLifecycle
import com.calmevo.video.utils.BackgroundDispatcher
import com.calmevo.video.utils.extensions.awaitResult
import com.calmevo.video.utils.extensions.childScope
import com.calmevo.video.utils.extensions.launchBlocking
import com.calmevo.video.utils.logger.logger
import com.calmevo.video_networking.connector.Connector
import com.calmevo.video_utils.MutableSharedStateFlow

import java.util.concurrent.CancellationException
import java.util.concurrent.Executors

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * The default conference, conversation and contacts all receive the one connectedUser flow, so
 * each value set on connectedUser here is seen by all three. parentScope carries a SupervisorJob,
 * so a failing binding does not cancel its siblings, and cancelChildren in disconnect clears them
 * while leaving parentScope usable for the next connect.
 */
internal data class CalmevoCollaboration(
    override val configuration: Configuration,
    override val connectedUser: MutableStateFlow<User?> = MutableStateFlow(null),
    override val conference: CollaborationConference = CollaborationConference(connectedUser),
    override val conversation: DefaultConversation = DefaultConversation(
        connectedUser,
        CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())
    ),
    override val contacts: CollaborationContacts = CollaborationContacts(connectedUser),
    val parentScope: CoroutineScope = CoroutineScope(with(BackgroundDispatcher) { Dispatchers.forScope() }) +
        CoroutineName("collaboration") + SupervisorJob(),
    private val serialScope: CoroutineScope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())
) : Collaboration {

    companion object

    // Created by the first connectInternal and reused afterwards, so the bindings made on it are
    // set up once; disconnect(true) sets it to null, and the next connect then creates and binds a
    // fresh client.
    private var callClient: CallClientInstance? = null

    // Scope handed to the authentication provider; each connectInternal cancels the previous one
    // before making a new child of parentScope.
    private var callAuthScope: CoroutineScope? = null

    // Created lazily in connectInternal and kept across connects until disconnect(true) clears it.
    private var chatClient: ChatClient? = null

    // Holds the lifecycle, call-state and synchronization observers; it is replaced on each
    // connect so observers from an earlier connect do not run alongside new ones.
    private var lifecycleScope: CoroutineScope? = null

    // Starts as NotActive; observeSynchronization reacts only to Active.Completed values.
    override val synchronization: MutableSharedStateFlow<Synchronization> =
        MutableSharedStateFlow(Synchronization.NotActive)

    override val company: CollaborationCompany = CollaborationCompany()

    // This class only reads state directly: connectInternal rejects or waits based on it, and
    // disconnect(true) waits for Disconnected before cancelling the bindings.
    override val state: MutableStateFlow<State> = MutableStateFlow(State.Disconnected)

    // ids of the ended calls that already triggered a pause
    private val callIds = mutableSetOf<String>()

    // Returns at once with a deferred that completes with the user once authentication succeeds
    // and the link's call is created and connected, or is cancelled with a message when the link
    // is blank, a connect is already active, authentication fails or no call can be created for
    // the link.
    override fun connect(accessLink: String): Deferred<User> {
        val result = CompletableDeferred<User>()
        serialScope.launchBlocking {
            if (accessLink.isBlank()) {
                result.cancel(CancellationException("The link passed as parameter in the connect is blank."))
                return@launchBlocking
            }
            logger?.info(262144, message = "Request connect with accessLink")
            logger?.debug(262144, message = "Request connect with accessLink=***")

            // The provider authenticates with the link and first publishes a user carrying only
            // the authenticated userId; connectInternal later replaces connectedUser with the call
            // client's own user.
            connectInternal(result) { client, scope ->
                val deferred = client.connectWithAccessLink(accessLink, conference, scope)
                var authResult: Result<User>? = null
                // authResult is filled only inside this callback and returned as the provider's
                // result after the await, so each early return sets it before leaving.
                deferred.awaitResult { authentication ->
                    if (authentication.isFailure) {
                        result.cancel(CancellationException(authentication.exceptionOrNull()?.message))
                        authResult = Result.failure(authentication.exceptionOrNull()!!)
                        return@awaitResult
                    }
                    val user = object : User {
                        // The authentication value is a nested Result, so both layers are
                        // unwrapped; the failure case has already returned above.
                        override val userId: String = authentication.getOrNull()!!.getOrNull()!!.userId
                    }
                    connectedUser.value = user
                    val call = conference.create(accessLink).getOrNull()
                    if (call == null) {
                        result.cancel(CancellationException("Can't join the call associated to this link."))
                        authResult = Result.failure(CancellationException("Can't join the call associated to this link."))
                        return@awaitResult
                    }
                    // disconnects everything once the joined call is over
                    call.state
                        .dropWhile { it is Call.State.Disconnected }
                        .takeWhile { it !is Call.State.Disconnected }
                        .onCompletion { if (it == null) disconnect(true) }
                        .launchIn(scope)
                    // For a call whose states run Disconnected, Connecting, Connected,
                    // Disconnected, the watcher above skips the first value, stops at the last,
                    // and onCompletion sees a null cause and calls disconnect(true); if scope is
                    // cancelled first the cause is non-null and no disconnect happens.
                    call.connect()
                    result.complete(user)
                    authResult = authentication.getOrNull()
                }
                authResult!!
            }
        }

        return result
    }

    // With suspend false only connectedUser is cleared and the conference and conversation are
    // disconnected with false. With true it also clears contacts, drops both clients, waits for
    // Disconnected and cancels every child of parentScope, removing all bindings and observers so
    // the next connect rebuilds them.
    override fun disconnect(suspend: Boolean) {
        serialScope.launchBlocking {
            connectedUser.value = null
            setSuspended(suspend)
            if (!suspend) return@launchBlocking
            contacts.clear()
            callClient = null
            chatClient = null
            // Suspends until state is Disconnected, so the child scopes are cancelled only after
            // the disconnect has been reported.
            state.first { it is State.Disconnected }
            parentScope.coroutineContext.cancelChildren()
        }
    }

    // Same sequence as the access-link connect, but it authenticates with the user id and token
    // provider, completes the deferred with the authenticated user itself, and creates or joins no
    // call.
    override fun connect(
        userId: String,
        accessTokenProvider: suspend (java.util.Date) -> Result<String>
    ): Deferred<User> {
        val result = CompletableDeferred<User>()
        serialScope.launchBlocking {
            if (userId.isBlank()) {
                result.cancel(CancellationException("The userId passed as parameter in the connect is blank."))
                return@launchBlocking
            }
            logger?.info(262144, message = "Request connect with userId and accessToken")
            logger?.debug(262144, message = "Request connect with userId=$userId and accessToken")

            connectInternal(result) { client, scope ->
                val deferred = client.connectWithTokenProvider(userId, accessTokenProvider, conference, scope)
                var authResult: Result<User>? = null
                deferred.awaitResult { authentication ->
                    if (authentication.isFailure) {
                        result.cancel(CancellationException(authentication.exceptionOrNull()?.message))
                        authResult = Result.failure(authentication.exceptionOrNull()!!)
                        return@awaitResult
                    }
                    connectedUser.value = authentication.getOrNull()?.getOrNull()
                    result.complete(authentication.getOrNull()!!.getOrNull()!!)
                    authResult = authentication.getOrNull()
                }
                authResult!!
            }
        }

        return result
    }

    // Shared connect sequence: reject or wait on the current state, reset the per-connect scopes
    // and observers, create and bind the clients when needed, run provider, then wait for the call
    // client to connect before binding chat.
    private suspend fun connectInternal(
        result: CompletableDeferred<User>,
        provider: suspend (CallClientInstance, CoroutineScope) -> Result<User>
    ) {
        logger?.verbose(262144, message = "CalmevoCollaboration connecting called with state ${state.value}")
        // A second connect while Connecting or Connected cancels the new deferred instead of
        // replacing the running session.
        if (state.value is State.Connecting || state.value is State.Connected) {
            logger?.error(262144, message = "The connect has been already called. Disconnect and connect again to proceed differently.")
            result.cancel(CancellationException("The connect has been already called. Disconnect and connect again to proceed differently."))
            return
        }

        if (state.value is State.Disconnecting) {
            logger?.info(262144, message = "CalmevoCollaboration is not yet been disconnected, waiting... before proceeding with connect")
            // Suspends on the state flow until the running disconnect finishes, then continues
            // with a fresh connect.
            state.first { it is State.Disconnected }
        }

        callAuthScope?.cancel()
        callAuthScope = parentScope.childScope("callClientAuth")

        lifecycleScope?.cancel()
        lifecycleScope = parentScope.childScope("lifecycle")
        // Calls connect on the conference and conversation so both are active before the observers
        // below start.
        disconnectComponents()
        observeLifecycle(lifecycleScope!!)
        observeCallState(lifecycleScope!!)
        observeSynchronization(lifecycleScope!!)

        // The whole binding block runs only for a new client; a reused client keeps its earlier
        // bindings, which stay alive in their parentScope children until disconnect(true) cancels
        // them.
        var client = callClient
        if (client == null) {
            client = CallClientInstance.create(configuration.map())

            val callScope = parentScope.childScope("call")

            // One collection is registered on the client and shared by the camera observer, the
            // call sync and the participant binding below.
            val creationObservers = CallCreationObserverCollection(conference)
            client.addCreationObserver(creationObservers)

            creationObservers.add(
                CameraRestrictionObserver(
                    conference,
                    contacts,
                    callScope.childScope("callCreationObservers")
                )
            )

            client.bindConferenceStates(
                conference,
                callScope.childScope("syncStatesWith")
            )

            client.syncCallsWithConference(
                conference,
                creationObservers,
                configuration,
                callScope.childScope("syncCallsWith")
            )

            client.bindCallParticipants(
                conference,
                creationObservers
            )

            bindInputPermission(
                conference,
                callScope.childScope("syncInputPermissionsWith")
            )

            client.manageConferenceCalls(
                conference,
                callScope.childScope("connectCallFor")
            )

            client.observeConferenceTimer(
                conference,
                callScope.childScope("syncCallTimeKeeper")
            )

            client.observeCallEffects(conference, callScope.childScope("effects"))

            val contactsScope = parentScope.childScope("contacts")

            contacts.syncWithCallClient(client, contactsScope)

            contacts.syncConferenceParticipants(
                conference,
                contactsScope.childScope("syncParticipantsDetailsWith")
            )
            contacts.syncConversationParticipants(
                conversation,
                contactsScope.childScope("syncParticipantsDetailsWith")
            )

            company.syncCompany(client, parentScope.childScope("company"))

            bindCollaborationStates(
                client,
                parentScope.childScope("syncStateWith")
            )
        }
        callClient = client

        // A chat client left from an earlier connect is reused.
        chatClient = chatClient ?: ChatClient.create(configuration.map())

        // The returned Result is discarded; success or failure reaches the caller only through
        // result, which the provider completes or cancels.
        provider(callClient!!, callAuthScope!!)

        // Waits until the call client is connecting or connected. If Disconnected.Error comes
        // first, takeWhile ends the flow, the deferred is cancelled, and connecting stops here.
        callClient!!.state
            .takeWhile { it !is Connector.State.Disconnected.Error }
            .onCompletion { result.cancel(CancellationException(it?.message)) }
            .firstOrNull { it is Connector.State.Connecting || it is Connector.State.Connected } ?: return

        // CompletableDeferred.cancel in the onCompletion above has no effect on a deferred the
        // provider already completed. Reaching here means Connecting or Connected was seen; this
        // line suspends until the call client publishes a non-null user and replaces connectedUser
        // with it.
        connectedUser.value = callClient!!.connectedUser.filterNotNull().first().map()

        // The chat bindings get their own chat scope under parentScope, so disconnect(true)
        // cancels them with the rest.
        chatClient?.let { chat ->
            val chatScope = parentScope.childScope("chat")
            conversation.setChatClient(chat)
            val user = connectedUser.value!!
            chat.bindChatClient(
                user,
                callClient!!,
                conversation,
                chatScope.childScope("chatClientAuth")
            )

            chat.bindConversationStates(
                conversation,
                chatScope.childScope("syncChatStatesWith")
            )

            // Synchronization is bound here because it needs both the call client and the chat
            // client.
            bindSynchronization(
                callClient!!,
                chat,
                parentScope.childScope("syncSynchronizationWith")
            )
        }
    }

    // Ignores lifecycle values until the app is first in the foreground. Going to the background
    // records whether the conference was Connected and pauses both components unless a last call
    // exists in any state other than Disconnected.Ended; returning to the foreground reconnects
    // both only if the conference was Connected at the last background event.
    private fun observeLifecycle(scope: CoroutineScope) {
        var wasConnected = conference.state.value is State.Connected
        AppLifecycle.lifecycleFlow
            .dropWhile { !it }
            .onEach { isInForeground ->
                if (isInForeground) {
                    if (wasConnected) disconnectComponents()
                } else {
                    wasConnected = conference.state.value is State.Connected
                    val lastCall = conference.call.replayCache.lastOrNull()
                    if (lastCall != null && lastCall.state.value !is Call.State.Disconnected.Ended) return@onEach
                    setSuspended()
                }
            }
            .launchIn(scope)
    }

    // Passes value to the disconnect of both conference and conversation; the observers use the
    // default false to pause, and disconnect passes its own flag.
    private fun setSuspended(value: Boolean = false) {
        conference.disconnect(value)
        conversation.disconnect(value)
    }

    // combine emits only once all three flows have a value, so nothing happens before a call
    // appears. Example: conference Connected, latest call Ended and app in background give true;
    // the call id is recorded and both components pause after 300 ms. collectLatest drops the
    // delay if a newer value arrives first, but the id stays recorded, so that call does not pause
    // again. A null id is never recorded.
    private fun observeCallState(scope: CoroutineScope) {
        val conferenceState = conference.state
        // flatMapLatest follows the state of the most recently emitted call only.
        val callStates = conference.call.flatMapLatest { it.state }
        scope.launch {
            combine(conferenceState, callStates, AppLifecycle.lifecycleFlow) { state, callState, isInForeground ->
                state is State.Connected && callState is Call.State.Disconnected.Ended && !isInForeground
            }.collectLatest { shouldPause ->
                if (!shouldPause) return@collectLatest
                val callId = conference.call.replayCache.lastOrNull()?.id
                if (callId in callIds) return@collectLatest
                if (callId != null) callIds.add(callId)
                delay(300L)
                setSuspended()
            }
        }
    }

    // On each Completed synchronization, pauses only when the app is in the background, the
    // conference is Connected and there is no ongoing call; no call at all, or one equal to
    // Disconnected.Ended, counts as no ongoing call.
    private fun observeSynchronization(scope: CoroutineScope) {
        synchronization
            .filter { it is Synchronization.Active.Completed }
            .onEach {
                val isConnected = conference.state.value is State.Connected
                val callState = conference.call.replayCache.lastOrNull()?.state?.value
                val hasOngoingCall = callState != null && callState != Call.State.Disconnected.Ended
                if (!AppLifecycle.lifecycleFlow.value && !hasOngoingCall && isConnected) {
                    logger?.verbose(
                        262144,
                        message = "Pausing CalmevoCollaboration because conversations have been synchronized when ongoing call is " +
                            callState + " and app is in foreground : " + AppLifecycle.lifecycleFlow.value
                    )
                    setSuspended()
                }
            }
            .launchIn(scope)
    }

    // Calls connect on both the conference and the conversation; connectInternal calls it before
    // starting the observers, and observeLifecycle calls it when the app returns to the
    // foreground.
    private fun disconnectComponents() {
        conference.connect()
        conversation.connect()
    }
}
