package com.calmevo.video.conversation

import com.calmevo.video.conversation.ChatStandIn.Peer
import com.calmevo.video.conversation.ChatStandIn.configuration
import com.calmevo.video.conversation.internal.chat_client.api.channels.channel.internal.ChannelImpl
import com.calmevo.video.conversation.internal.chat_client.api.user.ChatUser
import com.calmevo.video.conversation.internal.chat_client.client.ChatClient2
import com.calmevo.video.conversation.internal.chat_client.database.ChatDatabase
import com.calmevo.video_networking.connector.Connector
import com.calmevo.video_utils.ContextRetainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The chat client's jobs against the stand-in chat server, with Room on Robolectric's SQLite. */
@RunWith(RobolectricTestRunner::class)
class ChatClientTest {

    private val scope = CoroutineScope(Dispatchers.Default)
    private lateinit var client: ChatClient2
    private val peers = mutableListOf<Peer>()

    @Before
    fun setUp() {
        ContextRetainer().create(RuntimeEnvironment.getApplication())
        runBlocking(Dispatchers.IO) { ChatDatabase.getInstance().clearAllTables() }
        client = ChatClient2(configuration, scope)
    }

    @After
    fun tearDown() {
        client.disconnect(true)
        peers.forEach { it.close() }
        runBlocking { withTimeout(10_000) { client.state.first { it == Connector.State.Disconnected } } }
        scope.cancel()
    }

    @Test
    fun connectsAndCompletesTheFirstSynchronization() {
        val user = connect("alice")
        assertEquals("alice", user)
        await(client.synchronization) { it is Connector.Synchronization.Active.Completed }
        assertEquals(Connector.State.Connected, client.state.value)
    }

    @Test
    fun createsAOneToOneChatAndSendsItsMessagesInOrder() {
        val bob = peer("dave")
        connectAndSync("carol")
        val chat = client.createConversation(ChatUser("dave")).getOrThrow()
        val hello = chat.add(Message.Content.Text("hello")).getOrThrow()
        chat.add(Message.Content.Text("there"))
        assertEquals("hello", bob.next("channel:message:added").getString("messageBody"))
        assertEquals("there", bob.next("channel:message:added").getString("messageBody"))
        await(hello.state) { it == Message.State.Sent }
        val channel = ChatStandIn.server.chat.channelsOf("dave").single()
        assertEquals(listOf("carol", "dave"), channel.participants.sorted())
        assertEquals(listOf("hello", "there"), channel.messages.map { it.body })
    }

    @Test
    fun createsAGroupChat() {
        connectAndSync("erin")
        client.createGroupConversation("team", listOf(ChatUser("frank"), ChatUser("grace")), "Team").getOrThrow()
        val group = awaitValue { ChatStandIn.server.chat.channelsOf("grace").singleOrNull { it.name == "Team" } }
        assertEquals(listOf("erin", "frank", "grace"), group.participants.sorted())
    }

    @Test
    fun receivesTheMessagesOfAChatOpenedByAnother() {
        connectAndSync("heidi")
        val ivan = peer("ivan")
        ivan.send(ivan.openChatWith("heidi"), "hi heidi")
        val chat = await(client.channelUpdatesFlow) { it.isNotEmpty() }.single()
        val message = await(chat.messages) { it.list.isNotEmpty() }.list.single()
        assertEquals(Message.Content.Text("hi heidi"), message.content)
        assertEquals("ivan", message.creator.userId)
    }

    private fun connectAndSync(userId: String) {
        connect(userId)
        await(client.synchronization) { it is Connector.Synchronization.Active.Completed }
    }

    private fun connect(userId: String): String = runBlocking {
        withTimeout(20_000) {
            client.connect(userId) { withContext(Dispatchers.IO) { runCatching { ChatStandIn.chatToken(userId) } } }.await().userId
        }
    }

    private fun peer(userId: String) = Peer(userId).also { peers += it }

    private fun <T : Any> awaitValue(value: () -> T?): T = runBlocking {
        withTimeout(20_000) { while (value() == null) kotlinx.coroutines.delay(50); value()!! }
    }

    private fun <T> await(flow: Flow<T>, predicate: (T) -> Boolean): T = runBlocking { withTimeout(20_000) { flow.first(predicate) } }
}
