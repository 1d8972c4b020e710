/*
 * Manages one user's chat connection and keeps that user's channels synchronized between the local
 * database, the chat service and the public channel list. `connect` creates a session, starts the
 * state and auth observers, starts channel sync and requests a token. `reauthorize` turns the
 * token into `login` or `updateToken`, and `login` settles the Deferred that `connect` returned.
 * `disconnect` drops the session, asks the service to disconnect and, once the public state reads
 * Disconnected, cancels all running work. The methods share `session`, `pendingConnect`,
 * `channelsClient` and `disconnection`, and re-check `session` after every suspension to detect a
 * disconnect that happened meanwhile.
 */
package com.calmevo.video.conversation.internal.chat_client.client

import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.joinParticipantUserIds
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.participants.participant.internal.ParticipantsWithMe
import com.calmevo.video.conversation.internal.chat_client.api.channels.internal.ChannelRepository
import com.calmevo.video.conversation.internal.chat_client.api.exceptions.ChatClientFailureException
import com.calmevo.video.conversation.internal.chat_client.api.user.ChatUser
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.channel.ChatChannel
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.AuthState
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api.internal.ChatApiClient
import com.calmevo.video.conversation.internal.chat_client.database.ChatDatabase
import com.calmevo.video.conversation.internal.chat_client.synchronization.ChatSubscriptionManager
import com.calmevo.video.conversation.internal.chat_client.synchronization.fetchChannelDetailsFor
import com.calmevo.video.conversation.internal.chat_client.synchronization.fetchMessagesWith
import com.calmevo.video.conversation.internal.chat_client.synchronization.observeChannelUpdates
import com.calmevo.video.conversation.internal.chat_client.synchronization.observeSynchronization
import com.calmevo.video.conversation.internal.chat_client.synchronization.startChannelUpdates
import com.calmevo.video.conversation.internal.chat_client.synchronization.startChannelsSync
import com.calmevo.video.conversation.internal.chat_client.synchronization.syncChannelSubscription
import com.calmevo.video.conversation.internal.chat_client.synchronization.syncChannelUpdates
import com.calmevo.video.conversation.internal.chat_client.synchronization.syncChannelsOnDatabase
import com.calmevo.video.conversation.internal.chat_client.synchronization.syncDatabaseMessages
import com.calmevo.video.conversation.internal.chat_client.synchronization.syncParticipants
import com.calmevo.video.conversation.internal.chat_client.synchronization.syncParticipantsTyping
import com.calmevo.video.conversation.internal.chat_client.synchronization.syncUnreadMessagesCount
import com.calmevo.video.conversation.internal.chat_client.synchronization.syncUserMessages
import com.calmevo.video.conversation.internal.chat_client.synchronization.synchronizationState
import com.calmevo.video.utils.extensions.childScope
import com.calmevo.video.utils.extensions.serialChildScope
import com.calmevo.video_networking.configuration.Configuration
import com.calmevo.video_networking.connector.ConnectedUser
import com.calmevo.video_networking.connector.Connector
import com.calmevo.video_utils.MutableSharedStateFlow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.Date

internal class ChatClient2(
    val configuration: Configuration,
    private val parentScope: CoroutineScope?,
) : ChatClient {
    private val logTag = "KlrChatClient"

    /**
     * All client work is launched here or in the serial scope. `clearData` cancels only their
     * children, so the scopes stay usable for the next connect.
     */
    private var scope = parentScope?.childScope("ChatClient") ?: CoroutineScope(Dispatchers.Default)
    /**
     * Always reached through `ensureSerialScope`, which replaces it once it is no longer active.
     */
    private var serialScope = scope.serialChildScope("ChatClient|SerialScope")
    private val database = ChatDatabase.getInstance()
    /**
     * Null while no user is connected. `connect` sets it and `disconnect` clears it, and
     * background steps such as `reauthorize` stop as soon as they find it null.
     */
    private var session: ChatClientSession? = null
    private val service =
        ChatApiClient(configuration, ChatChannel(configuration), scope)

    /**
     * The single collector that copies the session's state into `mutableState`. Each new collector
     * cancels the previous one, and `disconnect` cancels it too.
     */
    private var connectionStateJob: Job? = null

    /**
     * Built on the first connect and kept across reconnects of the same user. Only the
     * `disconnectAndClearRemote` clean-up sets it back to null, so a different user gets a fresh
     * repository.
     */
    private var channelsClient: ChannelRepository? = null

    private var channelSyncJob: Job? = null

    /**
     * With replay = 1 and DROP_OLDEST, the latest channel list is replayed to new collectors and
     * `emit` never suspends. `setRetryPolicy` reads its size from `replayCache`.
     */
    private val channelUpdates =
        MutableSharedFlow<List<ChannelImpl>>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val channelUpdatesFlow: SharedFlow<List<ChannelImpl>> = channelUpdates

    /**
     * Written from three places: the session collector, the service-state collector and
     * `disconnect`.
     */
    private val mutableState = MutableSharedStateFlow<Connector.State>(Connector.State.Disconnected)
    override val state: StateFlow<Connector.State> = mutableState

    private val connectedUserState = MutableStateFlow<ConnectedUser?>(null)
    override val connectedUser: StateFlow<ConnectedUser?> = connectedUserState

    override val synchronization: StateFlow<Connector.Synchronization> = synchronizationState()

    /**
     * The Deferred handed out by `connect`. `login` completes it on success or fails it on error;
     * the same-user path completes it at once.
     */
    private var pendingConnect: CompletableDeferred<ConnectedUser>? = null

    /** The clean-up that the latest disconnect runs once the client is Disconnected. */
    private var disconnection: Job? = null

    /**
     * Picks one of four paths. If the same user is connecting or connected, the session restarts
     * and the Deferred completes at once. If the client is disconnecting, the call fails. If the
     * user differs, everything is cleared first. Otherwise a fresh connect starts. Example:
     * connected as "a", then `connect("b")` clears the database and the repository, waits for that
     * clean-up, then builds a session for "b".
     */
    override fun connect(userId: String, accessTokenProvider: suspend (Date) -> Result<String>): Deferred<ConnectedUser> {
        val isConnecting = state.value is Connector.State.Connecting
        // On a StateFlow, `replayCache.lastOrNull()` is the current value, so this compares
        // against the user now stored.
        if ((isConnecting || state.value is Connector.State.Connected) && connectedUser.replayCache.lastOrNull()?.userId == userId) {
            // Same user already connecting, or already connected: restart the session and complete right away
            pendingConnect = CompletableDeferred()
            session = ChatClientSession(userId, accessTokenProvider, scope, configuration.logger)
            observeConnectionState()
            // Runs in the background; the Deferred below does not wait for the token refresh or
            // the login.
            reauthorize()
            configuration.logger?.error(4096, logTag, "Can't connect ChatClient because is already connecting or connected")
            val deferred = pendingConnect!!
            val user = ChatConnectedUser(userId)
            connectedUserState.tryEmit(user)
            deferred.complete(user)
            return deferred
        }
        if (state.value == Connector.State.Disconnecting) {
            configuration.logger?.error(4096, logTag, "Can't connect ChatClient because is already disconnecting")
            // If `pendingConnect` has already completed, `completeExceptionally` has no effect and
            // that earlier result is returned unchanged.
            val deferred = pendingConnect ?: CompletableDeferred()
            deferred.completeExceptionally(CancellationException("Can't connect ChatClient while disconnecting"))
            return deferred
        }
        // The latest disconnect's clean-up cancels all of the client's work, so it ends before this
        // connect starts any; a connect right after a disconnect would otherwise never complete.
        runBlocking { disconnection?.join() }
        pendingConnect = CompletableDeferred()
        // Read before the new user is emitted, so it still holds the previous user.
        val connectedUserId = connectedUser.replayCache.lastOrNull()?.userId
        // If the connected userId is different from the one passed in, clear DB and Remote
        if (connectedUserId != null && connectedUserId != userId) {
            // That call chains its clearing onto the disconnect clean-up and stores the chained
            // job in `disconnection`. The join below therefore waits for both.
            disconnectAndClearRemote()
            runBlocking { disconnection?.join() }
        }
        val newSession = ChatClientSession(userId, accessTokenProvider, scope, configuration.logger)
        session = newSession
        observeServiceEvents()
        // Set before the launch so that `createConversation` sees Connecting and waits for the
        // user emitted below.
        mutableState.value = Connector.State.Connecting
        // For a different user the repository was set to null during the joined clean-up, so this
        // builds a new one.
        channelsClient = channelsClient ?: ChannelRepository(newSession.userId)
        val deferred = pendingConnect!!
        // The user is emitted before the token request. This ensures `login` finds
        // `connectedUser.value` non-null when it completes the Deferred.
        scope.launch {
            connectedUserState.emit(ChatConnectedUser(userId))
            launchChannelSync()
            reauthorize()
        }
        return deferred
    }

    /**
     * Always returns a Deferred that has already failed; no connection is attempted.
     */
    override fun connect(accessLink: String): CompletableDeferred<ConnectedUser> {
        val result = CompletableDeferred<ConnectedUser>()
        result.completeExceptionally(
            CancellationException("Connection via access link not available."))
        return result
    }

    /**
     * Stops the session from writing state, asks the service to disconnect, then waits in the
     * background for Disconnected before cancelling all work. `clearRemote` is not read in this
     * body.
     */
    override fun disconnect(clearRemote: Boolean) {
        session = null
        // The dropped session no longer drives the public state: a late state of its token retries
        // would otherwise replace Disconnected and the clean-up below would never run.
        connectionStateJob?.cancel()
        // The service is already (or almost) disconnected and may not report another state change.
        // Setting Disconnected here lets the waiting job below finish.
        if (service.state.value is Connector.State.Disconnecting || service.state.value is Connector.State.Disconnected) {
            mutableState.value = Connector.State.Disconnected
        }
        service.disconnect()
        ChatSubscriptionManager.clearSubscriptions()
        // Launched in its own scope, not in `scope`. Otherwise `clearData`'s `cancelChildren` on
        // `scope` would cancel this job while it runs.
        disconnection = CoroutineScope(Dispatchers.Default).launch {
            state.first { it is Connector.State.Disconnected }
            mutableState.value = Connector.State.Disconnected
            synchronizationState().value = Connector.Synchronization.NotActive
            clearData()
        }
    }

    /**
     * The previous clean-up job is captured before `disconnection` is overwritten. The new job
     * runs only after it, then wipes every table, empties the repository and the public list, and
     * drops the repository.
     */
    override fun disconnectAndClearRemote() {
        disconnect()
        val clearing = disconnection
        disconnection = CoroutineScope(Dispatchers.Default).launch {
            clearing?.join()
            database.clearAllTables()
            channelsClient?.emitChannels(emptyList())
            channelsClient = null
            channelUpdates.emit(emptyList())
        }
    }

    /**
     * Target validation: there must be a connected user, and the target must not be that user. A
     * missing repository gives an IllegalStateException instead of a ChatClientFailureException.
     */
    override fun createConversation(
        user: ChatUser
    ): Result<ChannelImpl> {

        if (mutableState.value == Connector.State.Connecting) {
            val connectedUserId = connectedUser.replayCache.lastOrNull()?.userId
            // Blocks the calling thread until `connect`'s coroutine emits the user. This wait has
            // no timeout.
            if (connectedUserId == null) runBlocking { connectedUser.first { it != null } }
        }
        connectedUser.replayCache.lastOrNull()?.userId
            ?: return Result.failure(ChatClientFailureException("connect(userId, token) api must be called in order to create a channel."))

        if (user.userId != connectedUser.replayCache.lastOrNull()?.userId) {
            return channelsClient?.findOrCreateChannel(user)?.let { Result.success(it) }
                ?: Result.failure(
                    IllegalStateException("Unable to create channel, client is not authenticated")
                )
        } else {
            return Result.failure(
                ChatClientFailureException("A chat with yourself is not supported.")
            )
        }
    }

    /**
     * Uses the session's userId rather than `connectedUser`, so it fails as soon as `disconnect`
     * drops the session. An empty `users` list passes `all`, so it fails as a chat with yourself.
     */
    override fun createGroupConversation(
        id: String,
        users: List<ChatUser>,
        friendlyName: String
    ): Result<ChannelImpl> =
        if (session?.userId != null) {
            if (!users.all { it.userId == session?.userId }) {
                channelsClient?.findOrCreateChannelByUsers(users, friendlyName, id)?.let { Result.success(it) }
                    ?: Result.failure(
                        IllegalStateException("Unable to create channel, client is not authenticated")
                    )
            } else {
                Result.failure(
                    ChatClientFailureException("A chat with yourself is not supported.")
                )
            }
        } else {
            Result.failure(
                ChatClientFailureException("connect(userId, token) api must be called in order to create a channel.")
            )
        }

    /**
     * Registers a one-shot fetch that waits for Connected. If sync is in progress it fetches
     * `maxRetries` at once. Otherwise it waits for sync to complete and fetches only what is
     * missing. Example: `maxRetries` 10 with 4 channels published requests 6; with 12 published,
     * the callback gets those 12 directly.
     */
    override fun setRetryPolicy(
        maxRetries: Int,
        callback: ((Result<List<ChannelImpl>>) -> Unit)?
    ) {
        // Waits for the connection, then for the synchronization to complete, before fetching
        state.takeWhile { it != Connector.State.Connected }.onCompletion {
            // The scope was cancelled, for example by `clearData`, so no callback is made.
            if (it is CancellationException) return@onCompletion
            // `state` never completes on its own, so a normal end means Connected was seen. This
            // re-check covers a state change before the block runs.
            if (state.value != Connector.State.Connected) return@onCompletion
            if (synchronization.value is Connector.Synchronization.Active.InProgress) {
                channelsClient?.requestFetch(maxRetries) { callback?.invoke(it as Result<List<ChannelImpl>>) }
            } else {
                synchronization.takeWhile { it !is Connector.Synchronization.Active.Completed }
                    .onCompletion { syncCause ->
                        if (syncCause is CancellationException) return@onCompletion
                        if (state.value != Connector.State.Connected) return@onCompletion
                        // A missing list counts as 0 channels, so the whole `maxRetries` is
                        // requested.
                        val channelsNeedingRetry = maxRetries - (channelUpdatesFlow.replayCache.lastOrNull()?.size ?: 0)
                        if (channelsNeedingRetry > 0) {
                            channelsClient?.requestFetch(channelsNeedingRetry) { callback?.invoke(it as Result<List<ChannelImpl>>) }
                        } else callback?.invoke(Result.success(channelUpdatesFlow.replayCache.lastOrNull() ?: emptyList()))
                    }.launchIn(scope)
            }
        }.launchIn(scope)
    }

    /**
     * Returns null while no repository exists.
     */
    fun findChannel(id: String): ChannelImpl? {
        return channelsClient?.findChannelById(id)
    }

    fun findChannelWith(user: ChatUser): ChannelImpl? {
        return channelsClient?.findChannel(user)
    }

    /**
     * Runs on every non-same-user connect. AboutToExpire refreshes once without a retry loop, Idle
     * refreshes with retries, and Stopped disconnects fully. Both collectors run on the serial
     * scope.
     */
    private fun observeServiceEvents() {
        service.authState.onEach { authState ->
            if (authState is AuthState.Token.AboutToExpire) {
                reauthorize(false)
            } else if (authState is AuthState.Inactive.Idle) {
                reauthorize()
            } else if (authState is AuthState.Inactive.Stopped) {
                disconnect(true)
            }
        }.launchIn(ensureSerialScope())
        observeConnectionState()
        // Mirrors the service state into the public state, with three exceptions. A service
        // Disconnected is ignored while the client is Connecting. A service Connecting is ignored
        // after an authentication attempt. A plain Disconnected does not hide an earlier
        // Disconnected.Error.
        service.state.onEach { connectorState ->
            if (mutableState.value is Connector.State.Connecting && connectorState is Connector.State.Disconnected) return@onEach // Skip needless updates
            if (connectorState is Connector.State.Connecting && mutableState.value is Connector.State.Connecting.AuthenticationAttempted) return@onEach // Skip needless updates
            if (connectorState is Connector.State.Disconnected && mutableState.value is Connector.State.Disconnected.Error) return@onEach // Skip  needless updates
            mutableState.value = connectorState
            // Each new connecting phase resets synchronization, so `setRetryPolicy` waits for a
            // fresh completion.
            if (connectorState is Connector.State.Connecting) synchronizationState().value = Connector.Synchronization.NotActive
            // A service error ends the whole client connection, including the clean-up in
            // `disconnect`.
            if (connectorState is Connector.State.Disconnected.Error) disconnect(true)
        }.launchIn(ensureSerialScope())
    }

    private fun observeConnectionState() {
        connectionStateJob?.cancel()
        // A session that a disconnect on another thread has already dropped is not observed.
        connectionStateJob = session?.state?.onEach { sessionState ->
            mutableState.value = sessionState
        }?.launchIn(scope)
    }

    /**
     * Only used once the client is Connected. In Disconnected state no token is sent; the session
     * is told to disconnect instead.
     */
    private fun updateToken(token: String) {
        if (state.value == Connector.State.Disconnected) {
            session?.disconnect("$logTag token cannot be updated while in disconnected state")
            return
        }
        service.authorize(token) {
            if (it.isSuccess) {
                session?.onConnected()
                configuration.logger?.verbose(
                    logTag,
                    "$logTag update token succeeded for user: ${connectedUser.replayCache.lastOrNull()?.userId}"
                )
            } else {
                configuration.logger?.error(
                    logTag,
                    "$logTag update token failed for user: ${connectedUser.replayCache.lastOrNull()?.userId}, with error: ${it.exceptionOrNull() ?: "Unknown error"}"
                )
            }
        }
    }

    /**
     * On success it marks the session connected and completes a pending connect with the current
     * user. On failure it ends the session, fails the pending connect and disconnects the client.
     * The `isCompleted` checks keep a connect that was already settled unchanged.
     */
    private fun login(token: String) {
        service.reauthorize(token) { result ->
            if (result.isSuccess) {
                configuration.logger?.verbose(
                    logTag,
                    "$logTag login successful for user: ${connectedUser.replayCache.lastOrNull()?.userId}"
                )
                session?.onConnected()
                pendingConnect?.let {
                    if (!it.isCompleted) it.complete(connectedUser.value!!)
                }
            } else {
                configuration.logger?.error(
                    logTag,
                    "$logTag login failed for user: ${connectedUser.replayCache.lastOrNull()?.userId}, with error: ${result.exceptionOrNull() ?: "Unknown error"}"
                )
                session?.disconnect(result.exceptionOrNull()?.message ?: "Unknown error")
                pendingConnect?.let {
                    if (!it.isCompleted) {
                        it.completeExceptionally(CancellationException(
                            result.exceptionOrNull()?.message ?: "Unknown error"
                        ))
                    }
                }
                // Make sure we are clearing any existing data if the current token is not valid
                disconnect()
            }
        }
    }

    /**
     * Captures the repository at call time. The coroutine does nothing if the session or the
     * repository is gone. It starts the database and service sync helpers on the serial scope,
     * then starts a per-channel sync for every new channel the repository publishes.
     */
    private fun launchChannelSync(): Job {
        val channelsClient = channelsClient
        return scope.launch {
            val user = session?.userId ?: return@launch
            if (channelsClient == null) return@launch
            database.getUserDao().startChannelsSync(
                this@ChatClient2,
                service,
                scope,
                configuration.logger
            )
            channelsClient.syncChannelsOnDatabase(user, database, ensureSerialScope())
            channelsClient.observeChannelUpdates(user, service, database, ensureSerialScope())
            channelsClient.startChannelUpdates(database, service, ensureSerialScope())
            channelsClient.fetchChannelDetailsFor(user, database, service, ensureSerialScope(), configuration.logger)
            syncChannelUpdates(channelsClient, database, service, ensureSerialScope(), configuration.logger)
            observeSynchronization(
                channelsClient,
                this@ChatClient2,
                service,
                database,
                ensureSerialScope(),
                configuration.logger
            )

            // Ids of the channels whose synchronization has already been started
            val channelIds = mutableSetOf<String>()
            // Stored so `clearData` can cancel the collector together with the rest of the work.
            channelSyncJob = channelsClient.channels.onEach { channels ->
                val channelList = channels as List<ChannelImpl>
                // Channels still sending are neither synced nor recorded below. They are picked up
                // in a later list once they stop sending.
                val openChannels = channelList.filter { !it.sending.value }
                val channelsMissingId = openChannels.filter { it.id !in channelIds }
                // Each `ensureSerialScope()` call can return a new scope if the previous one
                // became inactive.
                for (chatChannel in channelsMissingId) ensureSerialScope().launch {
                    val key = chatChannel.joinParticipantUserIds()
                    // With two participants the channel is looked up by its one-to-one key,
                    // otherwise by id. Each channel waits on its own until its row has a remote id,
                    // so the list is published at once and a channel the server refused (it never
                    // gets one) holds up no other.
                    val dbChannel = (if ((chatChannel.participants.value as ParticipantsWithMe).list.size == 2) {
                        database.getUserDao().observeChatByRoomStructureKey(key)
                    } else {
                        database.getUserDao().observeChatByLocalId(chatChannel.id)
                    })
                        .dropWhile { it?.serverId == null }
                        .first { it?.serverId != null } ?: return@launch

                    chatChannel.fetchMessagesWith(user, database, service, scope, configuration.logger)
                    chatChannel.syncUnreadMessagesCount(database.getUserDao(), database.getAnchorDao(), scope)
                    chatChannel.messages.syncDatabaseMessages(user, database.getChannelUserDao(), dbChannel, ensureSerialScope())
                    database.getChannelUserDao().syncUserMessages(
                        chatChannel,
                        dbChannel,
                        service,
                        ensureSerialScope(),
                        configuration.logger
                    )
                    // On this serial scope its state collector starts only after it has returned
                    // the job it has just set; on another thread a Disconnected state cleared the
                    // job first.
                    chatChannel.syncChannelSubscription(dbChannel.serverId!!, service, ensureSerialScope())
                    chatChannel.participants.first().syncParticipantsTyping(
                        dbChannel.serverId!!,
                        service,
                        configuration.logger,
                        ensureSerialScope()
                    )
                    chatChannel.participants.first().syncParticipants(
                        database,
                        service,
                        configuration.logger,
                        ensureSerialScope()
                    )
                }
                // Recorded after the launches, so a repeated list never starts a second sync for
                // the same channel.
                channelIds += openChannels.map { it.id }
                // Publishes the full list, including channels still sending.
                channelUpdates.emit(channelList)
            }.launchIn(ensureSerialScope())
        }
    }

    /**
     * Requests a token from the session. Success leads to `login` when not Connected and to
     * `updateToken` otherwise. Failure ends the session's attempt and, if `autoReconnect` is set,
     * waits the session's backoff and tries again. The retry loop stops once `disconnect` drops
     * the session.
     */
    private fun reauthorize(autoReconnect: Boolean = true) {
        scope.launch {
            val currentSession = session ?: return@launch

            val accessToken = currentSession.refreshAccessToken()

            // The refresh suspends, and a disconnect during it sets `session` to null, so the
            // token is discarded.
            if (session == null) return@launch

            val token = accessToken.getOrNull()
            if (accessToken.isSuccess && token != null) {
                if (state.value !is Connector.State.Connected) login(token)
                else updateToken(token)
            } else {
                session?.disconnect(accessToken.exceptionOrNull()?.message ?: "Unknown error")
                if (!autoReconnect) return@launch
                // Stops the loop when the session was dropped during the failure handling.
                delay(session?.backoffMillis() ?: return@launch)
                reauthorize()
            }
        }
    }

    /**
     * Cancels children only, so both scopes stay active and `ensureSerialScope` keeps returning
     * the same serial scope.
     */
    private fun clearData() {
        scope.coroutineContext.cancelChildren()
        ensureSerialScope().coroutineContext.cancelChildren()
        channelSyncJob?.cancel()
    }

    // Recreates the serial scope once it is no longer active
    private fun ensureSerialScope(): CoroutineScope {
        // A cancelled serial scope is replaced by a new child of `scope`, so later launches still
        // run.
        return serialScope.takeIf { it.isActive } ?: run {
            scope.serialChildScope("ChatClient|SerialScope").also {
                serialScope = it
            }
        }
    }
}
