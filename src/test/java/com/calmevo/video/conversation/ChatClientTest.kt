/*
 * Drives ChatClient2 against the local chat server. Each test uses its own users, plus a Peer
 * socket client that plays the other side. setUp makes the application context available, resets
 * chat state and builds a fresh client on a Default-dispatcher scope. tearDown then releases the
 * database hold, disconnects, closes the peers and cancels the scope, in that order. Tests check
 * results by waiting on the client's flows with await and awaitValue, each limited to 20 seconds,
 * and by reading the server's records of channels and sockets. holdDatabaseWrites blocks the
 * database's transaction executor on a latch, so a test can force an order between network events
 * and stored writes.
 */
package com.calmevo.video.conversation

import com.calmevo.video.conversation.ChatStandIn.Peer
import com.calmevo.video.User
import com.calmevo.video.conversation.ChatStandIn.configuration
import com.calmevo.video.conversation.internal.DefaultConversation
import com.calmevo.video.conversation.internal.chat_client.api.user.ChatUser
import com.calmevo.video.conversation.internal.chat_client.client.ChatClient2
import com.calmevo.video.conversation.internal.chat_client.database.ChatDatabase
import com.calmevo.video.conversation.internal.chat_client.utils.ChatTimeUtils
import com.calmevo.video.utils.extensions.serialChildScope
import com.calmevo.video_networking.connector.Connector
import com.calmevo.video_sdk.StandInClients
import com.calmevo.video_utils.ContextRetainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch

/** The chat client's jobs against the stand-in chat server, with Room on Robolectric's SQLite. */
@RunWith(RobolectricTestRunner::class)
class ChatClientTest {

    /**
     * Shared by the client and by every DefaultConversation built here; tearDown cancels it so no
     * job outlives the test.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private lateinit var client: ChatClient2
    private val peers = mutableListOf<Peer>()
    /**
     * A single latch per test instance. holdDatabaseWrites blocks on it, and once it has been
     * counted down, later holds no longer block.
     */
    private val hold = CountDownLatch(1)

    @Before
    fun setUp() {
        ContextRetainer().create(RuntimeEnvironment.getApplication())
        StandInClients.freshChatState()
        client = ChatClient2(configuration, scope)
    }

    @After
    fun tearDown() {
        // Counting down first frees a transaction executor that holdDatabaseWrites may still be
        // blocking, so the disconnect's writes can run.
        hold.countDown()
        client.disconnect(true)
        peers.forEach { it.close() }
        scope.cancel()
    }

    @Test
    fun connectsAndCompletesTheFirstSynchronization() {
        val user = connect("alice")
        assertEquals("alice", user)
        // connect returns once login completes, but the first synchronization finishes later, so
        // it is awaited separately.
        await(client.synchronization) { it is Connector.Synchronization.Active.Completed }
        assertEquals(Connector.State.Connected, client.state.value)
    }

    @Test
    fun createsAOneToOneChatAndSendsItsMessagesInOrder() {
        val bob = peer("dave")
        connectAndSync("carol")
        val chat = client.createConversation(ChatUser("dave")).getOrThrow()
        val hello = chat.add(Message.Content.Text("hello")).getOrThrow()
        // The second add's result is not awaited, so the order in which the peer receives the two
        // messages is what shows that sends keep their order.
        chat.add(Message.Content.Text("there"))
        assertEquals("hello", bob.next("channel:message:added").getString("messageBody"))
        assertEquals("there", bob.next("channel:message:added").getString("messageBody"))
        // The peer can see the message before its state becomes Sent, so the state is awaited
        // afterwards.
        await(hello.state) { it == Message.State.Sent }
        // single() also shows that createConversation made exactly one channel on the server.
        val channel = ChatStandIn.server.chat.channelsOf("dave").single()
        assertEquals(listOf("carol", "dave"), channel.participants.sorted())
        assertEquals(listOf("hello", "there"), channel.messages.map { it.body })
    }

    @Test
    fun createsAGroupChat() {
        connectAndSync("erin")
        client.createGroupConversation("team", listOf(ChatUser("frank"), ChatUser("grace")), "Team").getOrThrow()
        // The group can reach the server after createGroupConversation returns, so the server is
        // polled for it.
        val group = awaitValue { ChatStandIn.server.chat.channelsOf("grace").singleOrNull { it.name == "Team" } }
        assertEquals(listOf("erin", "frank", "grace"), group.participants.sorted())
    }

    @Test
    fun receivesTheMessagesOfAChatOpenedByAnother() {
        connectAndSync("heidi")
        val ivan = peer("ivan")
        ivan.send(ivan.openChatWith("heidi"), "hi heidi")
        // single() fails if the first non-empty list the flow emits holds more than one chat.
        val chat = await(client.channelUpdatesFlow) { it.isNotEmpty() }.single()
        val message = await(chat.messages) { it.list.isNotEmpty() }.list.single()
        assertEquals(Message.Content.Text("hi heidi"), message.content)
        assertEquals("ivan", message.creator.userId)
    }

    @Test
    fun loadsOlderMessagesPageByPage() {
        val judy = peer("judy")
        val channelId = judy.openChatWith("mallory")
        (1..55).forEach { judy.send(channelId, "m$it") }
        connectAndSync("mallory")
        val chat = await(client.channelUpdatesFlow) { it.isNotEmpty() }.single()
        await(chat.messages) { it.list.size == 50 }
        // Asking for 20 returns only the 5 that remain, newest first: m5 down to m1.
        val older = runBlocking { withTimeout(20_000) { chat.fetch(20) } }.getOrThrow()
        assertEquals((5 downTo 1).map { Message.Content.Text("m$it") }, older.list.map { it.content })
        val all = await(chat.messages) { it.list.size == 55 }
        // list.first() is the newest message, m55, so the merged list runs from newest to oldest.
        assertEquals(Message.Content.Text("m55"), all.list.first().content)
    }

    @Test
    fun markingAMessageReadClearsTheUnreadCountAndTellsTheSender() {
        connectAndSync("niaj")
        val olivia = peer("olivia")
        val channelId = olivia.openChatWith("niaj")
        olivia.send(channelId, "one")
        val chat = await(client.channelUpdatesFlow) { it.isNotEmpty() }.single()
        olivia.send(channelId, "two")
        // Both messages arrived after the chat was listed, which gives an unread count of 2.
        await(chat.unreadMessagesCount) { it == 2 }
        val newest = await(chat.messages) { it.list.size == 2 }.other.first()
        // Marking the newest message read must bring the count to 0 and tell olivia through
        // updated_last_read.
        newest.markAsRead()
        await(chat.unreadMessagesCount) { it == 0 }
        // Each retry reads olivia's next updated_last_read push, until one of them lists a read by
        // niaj.
        awaitValue {
            olivia.next("channel:message:updated_last_read").getJSONArray("lastReadUserMessage").let { reads ->
                (0 until reads.length()).map { reads.getJSONObject(it) }.firstOrNull { it.getString("userId") == "niaj" }
            }
        }
    }

    @Test
    fun typingIsSentAndSeen() {
        connectAndSync("peggy")
        val rupert = peer("rupert")
        val channelId = rupert.openChatWith("peggy")
        rupert.send(channelId, "hello")
        val chat = await(client.channelUpdatesFlow) { it.isNotEmpty() }.single()
        // Awaited until me is peggy, since peggy's own participant is the one whose typing gets
        // sent.
        val participants = await(chat.participants) { it.me?.userId == "peggy" }
        participants.me!!.typing()
        assertEquals(channelId, rupert.next("channel:user:is_typing").getString("channelId"))
        // rupert's typing request makes the server push a typing event to peggy's client, which
        // must turn up as Typing.Started on rupert's participant.
        rupert.request("channel:user:is_typing", JSONObject().put("channelId", channelId))
        await(participants.others.single().events) { it == ChatParticipant.Event.Typing.Started }
    }

    @Test
    fun seesWhenTheOtherUserComesOnlineAndGoesOffline() {
        connectAndSync("sybil")
        val chat = client.createConversation(ChatUser("trent")).getOrThrow()
        val trent = chat.participants.value.others.single()
        // This collector runs until watching.cancel(), so trent's state flow has a subscriber
        // while the awaits below read it.
        val watching = scope.launch { trent.state.collect {} }
        await(trent.state) { it is ChatParticipant.State.Joined.Offline }
        // Connecting as trent is retried, and a peer only counts once the server also lists a
        // channel for trent; a failed connection becomes null through runCatching and is tried
        // again.
        val peer = awaitValue { runCatching { peer("trent") }.getOrNull()?.takeIf { ChatStandIn.server.chat.channelsOf("trent").isNotEmpty() } }
        await(trent.state) { it == ChatParticipant.State.Joined.Online }
        peer.close()
        // After the socket closes, the state must be Offline with a known last login time, not
        // just Offline.
        await(trent.state) { it is ChatParticipant.State.Joined.Offline && it.lastLogin is ChatParticipant.State.Joined.Offline.LastLogin.At }
        watching.cancel()
    }

    @Test
    fun catchesUpOnWhatWasSentWhileOffline() {
        val walter = peer("walter")
        val channelId = walter.openChatWith("victor")
        walter.send(channelId, "before")
        connectAndSync("victor")
        val chat = await(client.channelUpdatesFlow) { it.isNotEmpty() }.single()
        await(chat.messages) { it.list.size == 1 }
        // After this disconnect, the message below is sent while victor is away, and reconnecting
        // must bring it in.
        client.disconnect(false)
        await(client.state) { it == Connector.State.Disconnected }
        walter.send(channelId, "while away")
        connectAndSync("victor")
        val messages = await(chat.messages) { it.list.size == 2 }
        // The message sent while away is newest, so it comes first.
        assertEquals(Message.Content.Text("while away"), messages.list.first().content)
    }

    @Test
    fun aChatRemovedOnAnotherDeviceLeavesTheList() {
        val yann = peer("yann")
        val channelId = yann.openChatWith("xena")
        yann.send(channelId, "hi")
        connectAndSync("xena")
        await(client.channelUpdatesFlow) { it.isNotEmpty() }
        // A second socket logged in as xena removes the channel, as another device of hers would.
        peer("xena").request("user:channel:remove", JSONObject().put("channelId", channelId))
        // Passes once no listed chat has sending false, that is, once the removed chat has left
        // the list.
        await(client.channelUpdatesFlow) { chats -> chats.none { !it.sending.value } }
        assertEquals(emptyList<Any>(), ChatStandIn.server.chat.channelsOf("xena"))
    }

    @Test
    fun disconnectsAndClosesTheChatSocket() {
        connectAndSync("zoe")
        client.disconnect(true)
        await(client.state) { it == Connector.State.Disconnected }
        // The server's socket list for zoe must empty after the close; a missing entry keeps the
        // wait going.
        awaitValue { ChatStandIn.server.chat.sockets["zoe"]?.takeIf { it.isEmpty() } }
    }

    @Test
    fun aRefusedTokenFailsTheConnection() {
        // The token callback returns a string the server cannot accept as a token.
        val connected = client.connect("alice") { Result.success("not-a-token") }
        val error = runCatching { runBlocking { withTimeout(20_000) { connected.await() } } }.exceptionOrNull()
        // The awaited connection ends cancelled instead of completing with a user.
        assertTrue(error is CancellationException)
        await(client.state) { it is Connector.State.Disconnected }
    }

    @Test
    fun messagesWrittenBeforeTheChatIsConnectedAreSentInOrder() {
        val ben = peer("ben")
        // This conversation has no chat client yet, so the two adds below happen before any
        // connection exists.
        val conversation = DefaultConversation(MutableStateFlow(object : User { override val userId = "amy" }), scope.serialChildScope("Conversation"))
        val chat = conversation.create("ben").getOrThrow()
        chat.add(Message.Content.Text("first"))
        chat.add(Message.Content.Text("second"))
        // The client is set only now and then connected, and ben must still receive first before
        // second.
        conversation.setChatClient(client)
        connectAndSync("amy")
        assertEquals("first", ben.next("channel:message:added").getString("messageBody"))
        assertEquals("second", ben.next("channel:message:added").getString("messageBody"))
        assertTrue(chat in await(conversation.chats) { it.isNotEmpty() })
    }

    @Test
    fun fetchDuringTheFirstSynchronizationCompletes() {
        val conversation = conversationOf("bob")
        holdDatabaseWrites()
        connect("bob")
        // The first synchronization stores its anchor, a write, only once the hold ends.
        await(client.synchronization) { it is Connector.Synchronization.Active.InProgress }
        // fetch must return an empty list while the first sync's write is held, instead of waiting
        // for the sync.
        assertEquals(emptyList<Chat>(), runBlocking { withTimeout(20_000) { conversation.fetch(1) } }.getOrThrow())
        // Releasing the hold lets the held anchor write run, and the sync then completes.
        hold.countDown()
        await(client.synchronization) { it is Connector.Synchronization.Active.Completed }
    }

    @Test
    fun aPushedMessageIsListedOnceWhenThePageOfStoredMessagesFollows() {
        connectAndSync("eve")
        val fay = peer("fay")
        val chat = client.createConversation(ChatUser("fay")).getOrThrow()
        // A predicate that is always true just waits for the first emission.
        await(chat.messages) { true } // the first page, empty
        val channelId = awaitValue { ChatStandIn.server.chat.channelsOf("fay").singleOrNull()?.id }
        // Fay's message is stored, then put first, only after mine is listed, though it is older.
        holdDatabaseWrites()
        // The send's reply holds the stored message, and its createdAt is parsed so it can be
        // compared with the local clock.
        val sentAt = ChatTimeUtils.parseTimestamp((fay.send(channelId, "from fay") as JSONObject).getString("createdAt"))
        // Waiting until the local clock is past sentAt makes the local message newer than fay's.
        awaitValue { true.takeIf { System.currentTimeMillis() > sentAt } }
        chat.add(Message.Content.Text("mine"))
        hold.countDown()
        val both = listOf(Message.Content.Text("from fay"), Message.Content.Text("mine"))
        await(chat.messages) { messages -> messages.list.map { it.content } == both }
        // The page before my message holds Fay's, already shown.
        runBlocking { withTimeout(20_000) { chat.fetch(20) } }.getOrThrow()
        // The fetched page holds fay's message again, and the list must not gain a second copy of
        // it.
        assertEquals(both, runBlocking { chat.messages.first() }.list.map { it.content })
    }

    @Test
    fun aChatWithAnUnknownUserClosesAndLaterChatsStillAppear() {
        val conversation = conversationOf("gus")
        connectAndSync("gus")
        val refused = conversation.create("zed").getOrThrow()
        // Creating a chat with a user the server does not know ends in the InvalidParticipants
        // state; create itself still succeeds.
        await(refused.state) { it == Chat.State.Closed.Error.InvalidParticipants }
        val hal = peer("hal")
        hal.send(hal.openChatWith("gus"), "hi gus")
        // The closed chat must not stop a later chat, opened by hal, from being listed.
        await(conversation.chats) { chats -> chats.any { chat -> chat.participants.value.others.any { it.userId == "hal" } } }
    }

    @Test
    fun fetchBeforeTheChatClientIsSetFails() {
        val conversation = DefaultConversation(MutableStateFlow(object : User { override val userId = "dan" }), scope.serialChildScope("Conversation"))
        // Without setChatClient, fetch returns a failed Result within the timeout.
        assertTrue(runBlocking { withTimeout(20_000) { conversation.fetch(1) } }.isFailure)
    }

    /**
     * Builds a conversation for userId on a serial child of the test scope, already bound to the
     * client.
     */
    private fun conversationOf(userId: String) =
        DefaultConversation(MutableStateFlow(object : User { override val userId = userId }), scope.serialChildScope("Conversation"))
            .also { it.setChatClient(client) }

    /** Holds the chat database's writes (its transaction executor runs one task at a time) until [hold] is counted down. */
    private fun holdDatabaseWrites() = ChatDatabase.getInstance().transactionExecutor.execute { hold.await() }

    private fun connectAndSync(userId: String) {
        connect(userId)
        await(client.synchronization) { it is Connector.Synchronization.Active.Completed }
    }

    /**
     * The token is fetched on the IO dispatcher, and runCatching turns a failed fetch into a
     * failed Result for connect; the login's userId is returned.
     */
    private fun connect(userId: String): String = runBlocking {
        withTimeout(20_000) {
            client.connect(userId) { withContext(Dispatchers.IO) { runCatching { ChatStandIn.chatToken(userId) } } }.await().userId
        }
    }

    /**
     * Every peer is kept in the list so tearDown can close it.
     */
    private fun peer(userId: String) = Peer(userId).also { peers += it }

    /**
     * Calls value every 50 ms until it gives non-null. After 20 seconds, withTimeout throws and
     * the test fails.
     */
    private fun <T : Any> awaitValue(value: () -> T?): T = runBlocking {
        withTimeout(20_000) {
            var found = value()
            while (found == null) {
                delay(50)
                found = value()
            }
            found
        }
    }

    /**
     * Returns the first emission that matches predicate; for a StateFlow, the current value counts
     * as that first emission.
     */
    private fun <T> await(flow: Flow<T>, predicate: (T) -> Boolean): T = runBlocking { withTimeout(20_000) { flow.first(predicate) } }
}
