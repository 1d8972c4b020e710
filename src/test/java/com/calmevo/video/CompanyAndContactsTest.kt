/*
 * Tests that CollaborationCompany and CollaborationContacts get their data from a
 * CallClientInstance connected to a StandInServer started once per class. Each test links the
 * company or contacts to the client with a scope first and connects afterwards, so values come
 * from the synchronization set up before the connect. The client and the scope are per test and
 * closed in close(); the server and configuration are shared in the companion.
 */
package com.calmevo.video

import com.calmevo.stubs.server.StandInServer
import com.calmevo.video.company.CollaborationCompany
import com.calmevo.video.company.internal.syncCompany
import com.calmevo.video.contacts.CollaborationContacts
import com.calmevo.video_networking.configuration.Environment
import com.calmevo.video_networking.configuration.Region
import com.calmevo.video_sdk.StandInClients
import com.calmevo.video_sdk.StandInClients.await
import com.privator.communication_center.call_client.CallClientInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

/** J7 company details and J8 contacts, fed by a call client connected to the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CompanyAndContactsTest {

    /**
     * SupervisorJob keeps one failed async from cancelling the rest of the scope, and Default runs
     * the work off the test thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Each test gets a fresh client, built from the companion configuration.
     */
    private val client = CallClientInstance.create(configuration)

    @After
    fun close() {
        scope.cancel()
        client.disconnect(true)
    }

    @Test
    fun companyDetailsReachTheCompany() {
        val company = CollaborationCompany()
        // Syncing is set up before connect, so the company receives its details during the
        // connect.
        company.syncCompany(client, scope)
        connect("alice")
        // The name flow replays the company name once it has been received.
        assertEquals("Demo company", await { company.name.replayCache.firstOrNull() })
    }

    @Test
    fun contactsGiveMe() {
        val user = object : User { override val userId = "alice" }
        // The contacts read the current user from the given flow, here fixed to alice.
        val contacts = CollaborationContacts(MutableStateFlow(user))
        contacts.syncWithCallClient(client, scope)
        connect("alice")
        // me() suspends, so it runs in the scope and its Deferred is polled.
        val me = scope.async { contacts.me() }
        assertEquals("alice", await { me.takeIf { it.isCompleted }?.getCompleted() }.userId)
        // contacts.get(other) asks the dial socket's "user:get", which the stand-in does not answer yet.
    }

    @Test
    fun aContactAskedForBeforeTheCallClientIsSetFails() {
        val contacts = CollaborationContacts(MutableStateFlow(object : User { override val userId = "alice" }))
        // No call client has been given to these contacts, so get can only fail, and it reports
        // that as a failed Result.
        val contact = scope.async { contacts.get("bob") }
        assertTrue(await { contact.takeIf { it.isCompleted }?.getCompleted() }.isFailure)
    }

    private fun connect(user: String) {
        val result = client.connect(user) { Result.success(server.directory.issueToken(user).value) }
        // Waits only for completion, whether the connect succeeds or fails.
        await { result.takeIf { it.isCompleted } }
    }

    companion object {
        /**
         * No user list is passed, so the server's default users apply.
         */
        private val server = StandInServer(StandInServer.Settings(port = ServerSocket(0).use { it.localPort }))

        init {
            listOf("alice", "bob", "carol").forEach { server.directory.agreeTerms(server.directory.user(it)!!, listOf("user_data_treatment_consent")) }
        }

        /** The SDK's endpoint host, mapped onto the stand-in by the http stack. */
        private val configuration = CallClientInstance.Configuration(
            appId = "demo-app",
            environment = Environment.Production,
            httpStack = StandInClients.httpStack(server),
            region = Region.Europe,
        )

        @BeforeClass
        @JvmStatic
        fun start() = server.start()

        @AfterClass
        @JvmStatic
        fun stop() = server.stop()
    }
}
