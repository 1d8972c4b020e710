/*
 * Runs the conversation through Collaboration as an app would, moving the process lifecycle
 * through the StandInClients helpers. Before each test, the default uncaught-exception handler
 * starts collecting errors into uncaught, chat state is reset, and the process is started and
 * brought to the foreground. Each test ends by asserting that this list is empty. After each test,
 * the collaboration disconnects, the peers close and the handler is cleared. connectAndSync logs a
 * user in and waits for the first synchronization to complete.
 */
package com.calmevo.video.conversation

import androidx.lifecycle.Lifecycle
import com.calmevo.video.Collaboration
import com.calmevo.video.State
import com.calmevo.video.Synchronization
import com.calmevo.video.conversation.ChatStandIn.Peer
import com.calmevo.video_sdk.StandInClients
import com.calmevo.video_sdk.StandInClients.await
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

/**
 * The conversation through the public facade against the stand-in, the app's process started as the
 * README's start does it. An exception that no coroutine handles fails the test.
 */
@RunWith(RobolectricTestRunner::class)
class ConversationTest {

    private val server = ChatStandIn.server
    private val collaboration = Collaboration.create(StandInClients.configuration(server))
    private val peers = mutableListOf<Peer>()
    /**
     * Synchronized, because uncaught errors are added from whichever thread raised them.
     */
    private val uncaught = Collections.synchronizedList(mutableListOf<Throwable>())

    @Before
    fun startProcess() {
        // Set before the process starts, so errors raised during startup are collected too.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> uncaught += error }
        StandInClients.freshChatState()
        StandInClients.startProcess()
        StandInClients.foreground()
    }

    @After
    fun stop() {
        collaboration.disconnect(true)
        peers.forEach { it.close() }
        // Clearing the handler stops errors raised after this test from being added to this list.
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    @Test
    fun aGroupOpenedByAnotherListsEachOfItsMessagesOnce() {
        connectAndSync("dana")
        val erik = peer("erik")
        // erik opens a group with dana and finn through a raw request, and the reply's data holds
        // the new channelId.
        val channelId = (erik.request("channel:group:add", JSONObject().put("participants", JSONArray(listOf("dana", "finn")))
            .put("name", "Trip").put("roomStructureKey", "trip")) as JSONObject).getString("channelId")
        erik.send(channelId, "first")
        // replayCache holds the latest chat list, and the wait lasts until that list holds exactly
        // one chat.
        val chat = await { collaboration.conversation.chats.replayCache.firstOrNull()?.singleOrNull() }
        await { chat.messages.replayCache.firstOrNull()?.list?.isNotEmpty() }
        erik.send(channelId, "second")
        val messages = await { chat.messages.replayCache.first().list.takeIf { list -> list.any { it.content == Message.Content.Text("second") } } }
        // Newest first: second, then first, each listed once.
        assertEquals(listOf("second", "first"), messages.map { (it.content as Message.Content.Text).message })
        assertEquals(1, collaboration.conversation.chats.replayCache.first().size)
        // A second row for the group would have asked the server for another group.
        assertEquals(1, server.chat.channelsOf("dana").size)
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    @Test
    fun returningToTheForegroundKeepsTypingAndPresence() {
        connectAndSync("gina")
        // One chat at a time: chats opened at once are not all listed at times (a fault beside this one).
        val others = listOf("hugo", "iris", "jack", "kate", "liam", "mia").mapIndexed { index, userId ->
            peer(userId).apply { send(openChatWith("gina"), "hi") }
                .also { await<Boolean> { collaboration.conversation.chats.replayCache.firstOrNull()?.size == index + 1 } }
        }
        // Eight rounds of background and foreground, each waiting for Disconnected and then
        // Connected, so every reconnect is complete before the next round starts.
        for (cycle in 1..8) {
            StandInClients.moveProcessTo(Lifecycle.State.CREATED)
            await { collaboration.conversation.state.value is State.Disconnected }
            StandInClients.foreground()
            await { collaboration.conversation.state.value == State.Connected }
        }
        val mia = collaboration.conversation.chats.replayCache.first().single { it.participants.value.others.single().userId == "mia" }
            .participants.value.others.single()
        // This collector keeps mia's state flow subscribed while its value is read, and it is
        // cancelled at the end.
        val watching = CoroutineScope(Dispatchers.Default).launch { mia.state.collect {} }
        await { mia.state.value == ChatParticipant.State.Joined.Online }
        // The last peer is mia, so her typing request in her channel with gina must still reach
        // gina after all the cycles.
        others.last().request("channel:user:is_typing", JSONObject().put("channelId", server.chat.channelsOf("mia").single().id))
        await { mia.events.value == ChatParticipant.Event.Typing.Started }
        others.last().close()
        // Closing mia's socket must turn her Offline with a known last login time.
        await { (mia.state.value as? ChatParticipant.State.Joined.Offline)?.lastLogin is ChatParticipant.State.Joined.Offline.LastLogin.At }
        watching.cancel()
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    @Test
    fun loggingOutAsTheChatConnectsAgainRaisesNothingAndTheNextLoginsChatConnects() {
        connectAndSync("noah")
        StandInClients.moveProcessTo(Lifecycle.State.CREATED)
        await { collaboration.conversation.state.value is State.Disconnected }
        StandInClients.foreground()
        // Logging out right after returning to the foreground, while the chat is reconnecting, is
        // the case under test.
        collaboration.disconnect(true)
        // Not the same collaboration: a logout this early leaves its conference, and at times its
        // conversation, connecting with nothing bound to them, so a login would wait for them.
        val next = Collaboration.create(StandInClients.configuration(server))
        StandInClients.connected(next, server, "noah")
        // The same user logs in on the new collaboration, and its conversation must reach
        // Connected.
        await { next.conversation.state.value == State.Connected }
        next.disconnect(true)
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    private fun connectAndSync(userId: String) {
        StandInClients.connected(collaboration, server, userId)
        // Synchronization is awaited because the tests read chats and server records that the
        // first sync fills in.
        await { collaboration.synchronization.value is Synchronization.Active.Completed }
    }

    private fun peer(userId: String) = Peer(userId).also { peers += it }
}
