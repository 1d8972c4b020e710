/*
 * Logs in on the chat socket through ChatApiClient's reauthorize, turning its callback into a
 * blocking result through a CompletableFuture with a ten-second limit. The first test logs in with
 * a token fetched from the dial socket, then checks the auth state, the connection state and that
 * the server holds a single socket. The other tests check that a bad token fails with
 * TokenDecodingException and the InvalidCredentials state, and that a good token still logs in
 * after a refusal. close disconnects the service before cancelling the scope it runs on.
 */
package com.calmevo.video.conversation

import com.calmevo.video.conversation.ChatStandIn.configuration
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.channel.ChatChannel
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.model.exceptions.TokenDecodingException
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.AuthState
import com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service.api.internal.ChatApiClient
import com.calmevo.video_networking.connector.Connector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The chat socket's login (J1) against the stand-in, with a token from the dial socket, and its refusal. */
@RunWith(RobolectricTestRunner::class)
class ChatServiceTest {

    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh channel and service.
     */
    private val service = ChatApiClient(configuration, ChatChannel(configuration), scope)

    @After
    fun close() {
        service.disconnect()
        scope.cancel()
    }

    @Test
    fun logsInWithAChatTokenFromTheDialSocket() {
        val result = login(ChatStandIn.chatToken("alice"))
        assertTrue(result.isSuccess)
        assertEquals(AuthState.Token.Authorized, service.authState.value)
        runBlocking { withTimeout(10_000) { service.state.first { it == Connector.State.Connected } } }
        // Exactly one socket for alice shows that the login did not open a second one.
        assertEquals(1, ChatStandIn.server.chat.sockets["alice"]!!.size)
    }

    @Test
    fun aRefusedTokenFailsTheLoginAsInvalidCredentials() {
        // The login's completion is told before the state turns InvalidCredentials, and the
        // socket's Connected, mirrored late, may follow it: the state is watched from the start.
        val refused = scope.async(start = CoroutineStart.UNDISPATCHED) {
            service.state.first { it == Connector.State.Disconnected.Error.InvalidCredentials }
        }
        val result = login("not-a-token")
        assertTrue(result.exceptionOrNull() is TokenDecodingException)
        // Waits for the state watcher that was started before the login.
        runBlocking { withTimeout(10_000) { refused.await() } }
    }

    @Test
    fun aLoginAfterARefusedTokenSucceeds() {
        // The refused login must leave the service able to accept another token.
        assertTrue(login("not-a-token").isFailure)
        val result = login(ChatStandIn.chatToken("chloe"))
        assertTrue(result.isSuccess)
        assertEquals(AuthState.Token.Authorized, service.authState.value)
    }

    private fun login(token: String): Result<Unit> {
        val done = CompletableFuture<Result<Unit>>()
        // The callback completes the future with the login's Result, and get blocks for up to ten
        // seconds waiting for it.
        service.reauthorize(token) { done.complete(it) }
        return done.get(10, TimeUnit.SECONDS)
    }
}
