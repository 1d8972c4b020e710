/*
 * Keeps one authenticated connection to the call server and the calls made over it. Each connect
 * first runs clean and then creates one session, either from an access link or from a user id with
 * a token provider. It then builds a dial channel carrying the client's observer, the
 * incoming-call listener and the custom event subscriptions, sets the state to Connecting and
 * authenticates through internalConnect. The returned Deferred is kept in
 * deferredConnectionResult, where clean or a token failure can fail it. Calls live in one
 * concurrent registry, and the observer collections outlive clean until removeAllObservers runs.
 */
package com.privator.communication_center.call_client

import com.privator.communication_center.call.BaseCall
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallOptions
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.CustomEventsObserverCollection
import com.privator.communication_center.call.IncomingCall
import com.privator.communication_center.call.OnCallCreationObserver
import com.privator.communication_center.call.OnCustomEventObserver
import com.privator.communication_center.call.Recording
import com.privator.communication_center.call.participant.BaseCallParticipant
import com.privator.communication_center.call.participant.BaseCallParticipants
import com.privator.communication_center.networking.DialChannel
import com.privator.communication_center.networking.dial_channel.IncomingCallListener
import com.privator.communication_center.networking.models.DialingHost
import com.privator.communication_center.session.AccessLinkSession
import com.privator.communication_center.session.AccessTokenSession
import com.privator.communication_center.session.SessionConnectionHandler
import com.calmevo.video_networking.configuration.Configuration
import com.calmevo.video_networking.connector.AccessTokenProvider
import com.calmevo.video_networking.connector.ConnectedUser
import com.calmevo.video_networking.connector.Connector
import com.calmevo.video_networking.connector.Terms
import com.calmevo.video_utils.MutableSharedStateFlow
import com.calmevo.video_utils.logging.PriorityLogger
import com.calmevo.video_utils.observer.ObserverFactory
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * The [CallClientInstance]: one dial channel to the communication server, the session that
 * authenticates it (access token or access link), the calls it signals and the contacts it follows.
 */
internal class CallClient(val configuration: Configuration) : CallClientInstance {

    val logger: PriorityLogger? = configuration.logger

    /**
     * Handed to each session when it is created, so the sessions can update the connection state
     * the client exposes.
     */
    override val state = MutableSharedStateFlow<Connector.State>(Connector.State.Disconnected)

    override val synchronization = MutableStateFlow<Connector.Synchronization>(Connector.Synchronization.NotActive)

    /**
     * connect cleans before it sets one of these, so at most one is non-null.
     */
    var accessTokenConnector: AccessTokenSession? = null
    var accessLinkConnector: AccessLinkSession? = null

    /** Completed with the user once authenticated, or with the failure that ended the attempt. */
    var deferredConnectionResult: CompletableDeferred<ConnectedUser>? = null

    /**
     * Always null; connectedUser returns it when there is no session.
     */
    private val noUser = MutableStateFlow<ConnectedUser?>(null)

    /**
     * Each read picks the current session's flow. A collector keeps the flow it got, even after a
     * later connect replaces the session.
     */
    override val connectedUser: StateFlow<ConnectedUser?>
        get() = (accessTokenConnector ?: accessLinkConnector)?.connectedUser ?: noUser

    /**
     * Null before the first connect and after clean; calls built at those times get a null
     * channel.
     */
    var dialingChannel: DialChannel? = null

    /**
     * A concurrent map. Dialed calls are keyed by request id, joined calls by username, and
     * incoming calls by the call's own callID.
     */
    val registry: MutableMap<String, BaseCall> = ConcurrentHashMap()

    override val callRegistry: Map<String, Call>
        get() = registry

    override var contacts: CallClientContacts? = null

    /**
     * clean cancels only the children of this scope, so the scope stays usable for the next
     * connection.
     */
    val contactsScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Token requests from internalConnect run here.
     */
    val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val mutableCompanyDetails = MutableStateFlow<CompanyDetails?>(null)

    override val companyDetails: StateFlow<CompanyDetails?> = mutableCompanyDetails

    /**
     * These collections survive clean and reconnects; only removeAllObservers empties them.
     */
    val commCenterCustomEventsObservers: CustomEventsObserverCollection = ObserverFactory.create()
    val incomingCallObservers: IncomingCallObserverCollection = ObserverFactory.create()
    val creationObservers = CallClientCreationObservers()

    /**
     * A single instance, so clean removes the same observer that startConnection added.
     */
    private val dialingChannelObserver = CallClientDialingChannelObserver(this)

    /** A dialed call reaches this user: it rings here and the server is told so. */
    private val incomingCallListener = IncomingCallListener { callId, options, participants ->
        val userId = connectedUser.value?.userId ?: return@IncomingCallListener
        // Missing options default to no recording, a duration of zero and a live call.
        val call = BaseCall(
            configuration,
            userId,
            options = CallOptions(
                recording = options?.recording ?: Recording.NONE,
                duration = options?.duration ?: 0,
                callType = options?.callType,
                live = options?.live ?: true,
                creationDate = options?.creationDate
            ),
            direction = Call.Direction.INCOMING,
            participants = participants,
            dialingChannel = dialingChannel
        )
        notifyIncomingCall(callId, call, IncomingCallForwarder(this))
    }

    override fun connect(accessLink: String): Deferred<ConnectedUser> {
        // Ends the previous connection first. An earlier pending Deferred then fails with a
        // CancellationException reading Disconnected, and its unfinished calls end as interrupted.
        clean()
        accessLinkConnector = AccessLinkSession(accessLink, state, logger)
        return startConnection(null)
    }

    override fun connect(userId: String, accessTokenProvider: AccessTokenProvider): Deferred<ConnectedUser> {
        clean()
        // Follows the same clean-first order as the access-link connect.
        accessTokenConnector = AccessTokenSession(userId, accessTokenProvider, state, logger)
        return startConnection(userId)
    }

    private fun startConnection(userId: String?): Deferred<ConnectedUser> {
        // Stored in deferredConnectionResult, where clean and a token failure complete it
        // exceptionally.
        val result = CompletableDeferred<ConnectedUser>()
        deferredConnectionResult = result
        // Written fully qualified because the imported name DialChannel refers to the networking
        // type this field is declared as.
        dialingChannel = com.privator.communication_center.networking.dial_channel.DialChannel(
            configuration, userId, DialingHost(url = configuration.endpoint())
        ).apply {
            addObserver(dialingChannelObserver)
            setDialState(incomingCallListener)
            // Subscribes to every event name of the custom event observers added so far. Observers
            // with names a, b and c give one subscribe call with a, b and c.
            commCenterCustomEventsObservers.getObservers { observers -> subscribe(observers.flatMap { it.eventNames }) }
        }
        state.value = Connector.State.Connecting
        internalConnect()
        return result
    }

    /**
     * (Re)authenticates the dial channel with the session's credentials and the terms agreed so
     * far: a fresh token from the provider, or the access link.
     */
    fun internalConnect() {
        // Without a channel, no attempt is made.
        val channel = dialingChannel ?: return
        // The token path runs asynchronously on backgroundScope. If it fails, the session is
        // marked disconnected with invalid credentials and the pending result is failed.
        accessTokenConnector?.let { session ->
            backgroundScope.launch {
                session.requestNewToken()
                    .onSuccess { token -> channel.connectWithAccessToken(token, agreedTerms(session)) }
                    .onFailure {
                        session.onDisconnected(Connector.State.Disconnected.Error.InvalidCredentials)
                        deferredConnectionResult?.completeExceptionally(it)
                    }
            }
        }
        // The access-link path connects at once, on the caller's thread.
        accessLinkConnector?.let { session -> channel.connectWithAccessLink(session.accessLink, agreedTerms(session)) }
    }

    /**
     * Yields zero or one terms: the session's connection terms, and only when they are already
     * agreed. While they are still pending, the array is empty.
     */
    private fun agreedTerms(session: SessionConnectionHandler): Array<Terms> =
        listOfNotNull(session.connectionTerms?.takeIf { it.state.value is Terms.State.Agreed }).toTypedArray()

    /** Drops the dial channel, the calls, the contacts and the session; [reason] fails a pending connection. */
    fun clean(reason: String? = null) {
        contactsScope.coroutineContext.cancelChildren()
        // Only calls that have not already ended or failed are disposed, as ended with the reason
        // Interrupted, before the map is cleared.
        registry.values.filter { it.status != Call.Status.ENDED && it.status != Call.Status.FAILED }
            .forEach { it.dispose(Call.Status.ENDED, Call.EndReason.Interrupted) }
        registry.clear()
        // The field is cleared and the observer removed before disconnect, so this channel's
        // teardown reaches no client observer.
        val channel = dialingChannel
        dialingChannel = null
        channel?.removeObserver(dialingChannelObserver)
        channel?.disconnect()
        contacts?.reset()
        contacts = null
        synchronization.value = Connector.Synchronization.NotActive
        (accessTokenConnector ?: accessLinkConnector)?.clearSession()
        accessTokenConnector = null
        accessLinkConnector = null
        // A pending connect fails with reason, or with Disconnected when no reason is given. The
        // field is then cleared, so the result cannot be completed twice.
        deferredConnectionResult?.completeExceptionally(CancellationException(reason ?: "Disconnected"))
        deferredConnectionResult = null
    }

    override fun disconnect(cleanUp: Boolean) {
        // Disconnecting is set before clean runs.
        state.value = Connector.State.Disconnecting
        clean()
        // Only with cleanUp are the observer collections emptied as well.
        if (cleanUp) removeAllObservers()
    }

    /** Registers a call that rings for this user, tells the server it rings, and hands it to [forwarder]. */
    fun notifyIncomingCall(callId: String, call: BaseCall, forwarder: (IncomingCall) -> Unit) {
        // The server's callId goes into remoteID, while the registry key is the call's own callID.
        call.remoteID.tryEmit(callId)
        call.status = Call.Status.RINGING
        registry[call.callID] = call
        dialingChannel?.reject(callId)
        forwarder(call)
    }

    /**
     * Returns silently when no user is connected.
     */
    override fun call(requestId: String, users: List<String>, options: CallOptions?) {
        val userId = connectedUser.value?.userId ?: return
        val call = BaseCall(
            configuration,
            userId,
            requestId,
            options,
            participants = BaseCallParticipants(BaseCallParticipant(userId), users.map { BaseCallParticipant(it) }),
            dialingChannel = dialingChannel
        )
        // The call is registered whether or not it can be created yet.
        registry[requestId] = call
        // Created at once when connected; otherwise when the client authenticates.
        if (state.value is Connector.State.Connected) call.create(creationObservers, dialingChannel!!)
    }

    /**
     * Keyed by username, with the token as the join URL and the local user as the only
     * participant.
     */
    override fun join(username: String, token: String) {
        val userId = connectedUser.value?.userId ?: return
        val call = BaseCall(
            configuration,
            userId,
            username,
            null,
            participants = BaseCallParticipants(BaseCallParticipant(userId)),
            joinUrl = token,
            dialingChannel = dialingChannel
        )
        registry[username] = call
        if (state.value is Connector.State.Connected) call.create(creationObservers, dialingChannel!!)
    }

    /**
     * Without a channel, nothing is sent and neither callback runs. onSuccess gets a new event
     * that has the original name and the payload the channel returns. onError gets the original
     * event and the message.
     */
    override fun sendCustomEvent(event: CustomEvent, onSuccess: ((CustomEvent) -> Unit)?, onError: ((CustomEvent, String) -> Unit)?) {
        dialingChannel?.sendCustomEvent(
            event,
            { onSuccess?.invoke(CustomEvent(event.eventName, it)) },
            { _, message -> onError?.invoke(event, message) }
        )
    }

    /**
     * Returns the client, so calls can be chained.
     */
    override fun addIncomingCallObserver(observer: OnIncomingCallObserver): CallClientInstance {
        incomingCallObservers.add(observer)
        return this
    }

    override fun addCreationObserver(observer: OnCallCreationObserver) {
        creationObservers.add(observer)
    }

    /**
     * Subscribes on the live channel now. With no channel, the names are subscribed when the next
     * connection builds one.
     */
    override fun addCustomEventObserver(observer: OnCustomEventObserver) {
        commCenterCustomEventsObservers.add(observer)
        dialingChannel?.subscribe(observer.eventNames)
    }

    override fun removeIncomingCallObserver(observer: OnIncomingCallObserver): CallClientInstance {
        incomingCallObservers.remove(observer)
        return this
    }

    override fun removeCreationObserver(observer: OnCallCreationObserver) {
        creationObservers.remove(observer)
    }

    /**
     * Unsubscribes the observer's names on the live channel, if there is one, before dropping the
     * observer.
     */
    override fun removeCustomEventObserver(observer: OnCustomEventObserver) {
        dialingChannel?.unsubscribe(observer.eventNames)
        commCenterCustomEventsObservers.remove(observer)
    }

    /**
     * Leaves the channel's subscriptions as they are; only the collections are emptied.
     */
    override fun removeAllObservers() {
        incomingCallObservers.clear()
        creationObservers.clear()
        commCenterCustomEventsObservers.clear()
    }
}
