/*
 * Joins four collaborators built from the same configuration, chat channel and coroutine scope
 * into one chat network service: ChatService handles authentication, ChatServiceImpl handles
 * channel details, typing and socket subscription, ChatServiceApi handles channel operations, and
 * SocketMessagingApi handles messages. Their flows are exposed again as the service's state,
 * error, event and channel-update streams. Every request method first checks the current value of
 * the authenticator's service state. If the state is not Authorizing or a Token state, the method
 * fails the completion and never reaches a backend. Presences kept in channelApi.presences are
 * filled by subscribeSocket and emptied by disconnect.
 */
package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api.internal

import com.calmevo.video.conversation.internal.chat_client.chat_service.exceptions.ChatUnauthorizedException
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.channel.ChatChannel
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.ChannelAddRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.DeleteChannelRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetChannelDetailsRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetChannelsDiffRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetChannelsPaginatedRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetMessagesDiffRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GetMessagesRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.GroupAddRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SendMessageRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SendTypingRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.SocketSubscriptionRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.request.UpdateLastReadMessageRequest
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteChannel
import com.calmevo.video.conversation.internal.chat_client.chat_service.model.RemoteMessage
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.GetChannelsDiffResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.GetChannelsPaginatedResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.GetMessagesDiffPaginatedResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.GetMessagesListPaginatedResponse
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.response.UserPresenceEvent
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.AuthState
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.ChatNetworkService
import com.calmevo.video_networking.configuration.Configuration

import kotlinx.coroutines.CoroutineScope

/**
 * The class is open, so subclasses may override its non-final members; all four collaborators
 * share the chatChannel and scope passed in here.
 */
internal open class ChatApiClient(
    private val configuration: Configuration,
    private val chatChannel: ChatChannel,
    private val scope: CoroutineScope
) : ChatNetworkService {

    /**
     * authState and checkAuthorized both read this authenticator's serviceStateFlow, so the state
     * observers see is the same state that gates every request.
     */
    private val authenticator = ChatService(configuration, chatChannel, scope)
    override val authState = authenticator.serviceStateFlow
    override val state = authenticator.connectionStateFlow

    private val api = ChatServiceImpl(configuration, chatChannel, scope)
    override val errors = api.errors
    /**
     * This is a getter, so channelApi is read only on access; a plain initializer here would run
     * before channelApi, which is declared further down, is initialized.
     */
    private val channelRemoved get() = channelApi.channelErrors
    override val connectionState = api.connectionState
    override val events = api.events
    /**
     * typing is the very same api.events flow as events, not a filtered view of it.
     */
    val typing = api.events

    /**
     * Public, so callers can reach presences directly; subscribeSocket writes that map and
     * disconnect clears it.
     */
    val channelApi = ChatServiceApi(configuration, chatChannel, scope)
    private val channelsAdded = channelApi.channelAddedFlow
    override val channelErrors = channelApi.channelErrors
    override val channelUpdates = channelApi.channelUpdates

    val messagingApi = SocketMessagingApi(configuration, chatChannel, scope)

    override fun authorize(chatToken: String, completion: (Result<Unit>) -> Unit) {
        // The completion is handed to updateToken unchanged, so whatever result the authenticator
        // reports reaches the caller as is.
        authenticator.updateToken(chatToken, completion)
    }

    override fun reauthorize(chatToken: String, completion: (Result<Unit>) -> Unit) {
        // it.map { } keeps success or failure but replaces any success value with Unit, so the
        // connect result fits the Result<Unit> contract.
        authenticator.connect(chatToken) { completion(it.map { }) }
    }

    override fun disconnect() {
        authenticator.disconnect()
        // Clearing presences after disconnecting keeps stale user presences from surviving into
        // the next session.
        channelApi.presences.clear()
    }

    override fun getChannelDetails(
        request: GetChannelDetailsRequest,
        completion: (Result<RemoteChannel>) -> Unit
    ) {
        // Because also is inline, this return leaves getChannelDetails itself, not just the
        // lambda. The completion therefore gets the failure exactly once and no request is sent.
        // The same pattern guards every request method below.
        checkAuthorized()?.also { error ->
            completion.invoke(Result.failure(error))
            return
        }
        return api.getChannelDetails(request, completion)
    }

    override fun sendTyping(request: SendTypingRequest, completion: (Result<Unit>) -> Unit) {
        checkAuthorized()?.also { error ->
            completion.invoke(Result.failure(error))
            return
        }
        return api.sendTyping(request, completion)
    }

    override fun subscribeSocket(
        request: SocketSubscriptionRequest,
        completion: (Result<List<UserPresenceEvent>>) -> Unit
    ) {
        checkAuthorized()?.also { error ->
            completion.invoke(Result.failure(error))
            return
        }
        // Stores the received presences by user before forwarding the result
        val presenceListStoringCompletion = object : (Result<List<UserPresenceEvent>>) -> Unit {
            override fun invoke(result: Result<List<UserPresenceEvent>>) {
                // getOrNull yields null on failure, so the presence map is left untouched and the
                // failure is still passed on to completion.
                val asd = result.getOrNull()
                // Presences are keyed by userId, so if a list holds two events for the same user,
                // the later one overwrites the earlier one.
                asd?.forEach { channelApi.presences[it.userId] = it }
                completion.invoke(result)
            }
        }

        // The wrapper, not the caller's completion, goes to the api, which guarantees presences
        // are stored before the caller sees the result.
        return api.subscribeSocket(request, presenceListStoringCompletion)
    }

    override fun getChannelsPaginated(
        request: GetChannelsPaginatedRequest,
        completion: (Result<GetChannelsPaginatedResponse>) -> Unit
    ) {
        checkAuthorized()?.also { error ->
            completion.invoke(Result.failure(error))
            return
        }
        // Channel listing, diffing, adding and deleting go to channelApi, while message operations
        // further down go to messagingApi.
        return channelApi.getChannelsPaginated(request, completion)
    }

    override fun getChannelsDiff(
        request: GetChannelsDiffRequest,
        completion: (Result<GetChannelsDiffResponse>) -> Unit
    ) {
        checkAuthorized()?.also { error ->
            completion.invoke(Result.failure(error))
            return
        }
        return channelApi.getChannelsDiff(request, completion)
    }

    override fun addChannel(request: ChannelAddRequest, completion: (Result<RemoteChannel>) -> Unit) {
        checkAuthorized()?.also { error ->
            completion.invoke(Result.failure(error))
            return
        }
        return channelApi.addChannel(request, completion)
    }

    override fun addGroup(request: GroupAddRequest, completion: (Result<RemoteChannel>) -> Unit) {
        checkAuthorized()?.also { error ->
            completion.invoke(Result.failure(error))
            return
        }
        return channelApi.addGroup(request, completion)
    }

    override fun deleteChannel(request: DeleteChannelRequest, completion: (Result<String>) -> Unit) {
        checkAuthorized()?.also { error ->
            completion.invoke(Result.failure(error))
            return
        }
        return channelApi.deleteChannel(request, completion)
    }

    override fun sendMessage(
        request: SendMessageRequest,
        completion: (Result<RemoteMessage>) -> Unit
    ) {
        checkAuthorized()?.also { error ->
            completion.invoke(Result.failure(error))
            return
        }
        // Sending, fetching, diffing and marking messages read are all delegated to messagingApi
        // once the authorization gate passes.
        return messagingApi.sendMessage(request, completion)
    }

    override fun getMessages(
        request: GetMessagesRequest,
        completion: (Result<GetMessagesListPaginatedResponse>) -> Unit
    ) {
        checkAuthorized()?.also { error ->
            completion.invoke(Result.failure(error))
            return
        }
        return messagingApi.getMessages(request, completion)
    }

    override fun getMessagesDiff(
        request: GetMessagesDiffRequest,
        completion: (Result<GetMessagesDiffPaginatedResponse>) -> Unit
    ) {
        checkAuthorized()?.also { error ->
            completion.invoke(Result.failure(error))
            return
        }
        return messagingApi.getMessagesDiff(request, completion)
    }

    override fun updateLastReadMessage(
        request: UpdateLastReadMessageRequest,
        completion: (Result<RemoteChannel>) -> Unit
    ) {
        checkAuthorized()?.also { error ->
            completion.invoke(Result.failure(error))
            return
        }
        return messagingApi.updateLastReadMessage(request, completion)
    }

    // Requests are allowed only while authorizing or while holding a token
    private fun checkAuthorized(): ChatUnauthorizedException? {
        // Only the value at call time is read, with no waiting for a state change. For example,
        // Authorizing(attempt = 2) or Token.AboutToExpire(null) lets the request through, even
        // though Authorizing has no token yet. Idle, Stopped or Unauthorized yields a new
        // ChatUnauthorizedException.
        val isAuthorized = authenticator.serviceStateFlow.value.let { it is AuthState.Authorizing || it is AuthState.Token }
        return if (isAuthorized) null else ChatUnauthorizedException()
    }

    companion object
}
