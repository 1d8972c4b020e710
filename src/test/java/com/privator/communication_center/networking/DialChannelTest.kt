/*
 * Drives DialChannel directly against a StandInServer that runs once per class on a free port.
 * Each test makes a channel through dialChannel, whose listener puts authenticated users and
 * authentication errors into a queue. The test then connects with a token or an access link and
 * reads the events back in order with next. next idles Robolectric's main looper before each poll,
 * so callbacks the channel posts there reach the queue. Token updates go through answerCall, whose
 * success and error callbacks feed the same queue.
 */
package com.privator.communication_center.networking

import android.os.Looper
import com.calmevo.stubs.server.DialEvents
import com.calmevo.stubs.server.StandInServer
import com.calmevo.video_networking.configuration.Configuration
import com.calmevo.video_networking.configuration.Environment
import com.calmevo.video_networking.configuration.Region
import com.calmevo.video_networking.connector.Connector
import com.calmevo.video_sdk.StandInClients
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.networking.dial_channel.DialChannel
import com.privator.communication_center.networking.dial_channel.DialChannelCancellation
import com.privator.communication_center.networking.dial_channel.DialChannelException
import com.privator.communication_center.networking.dial_channel.DialChannelListener
import com.privator.communication_center.networking.dial_channel.DialChannelTermsException
import com.privator.communication_center.networking.models.ActiveCall
import com.privator.communication_center.networking.models.CallClientCompanyDetails
import com.privator.communication_center.networking.models.CallClientConnectedUser
import com.privator.communication_center.networking.models.CallClientUser
import com.privator.communication_center.networking.models.DialingHost
import com.privator.communication_center.networking.models.ForceDisconnectEvent
import com.privator.communication_center.session.createConnectionTerms
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue

/** The dial channel against the stand-in server: authentication with a token or a link, terms consent, token update. */
@RunWith(RobolectricTestRunner::class)
class DialChannelTest {

    /**
     * Every channel a test makes, so close can disconnect each one after that test.
     */
    private val channels = mutableListOf<DialChannel>()

    @After
    fun close() = channels.forEach { it.disconnect() }

    @Test
    fun tokenConnectionAsksForTermsThenAuthenticatesOnceAgreed() {
        val (channel, events) = dialChannel("alice")
        val token = server.directory.issueToken("alice").value
        // With no terms passed, the test expects a DialChannelTermsException that carries the
        // terms alice must agree to.
        channel.connectWithAccessToken(token, emptyArray())
        val refused = events.next() as DialChannelTermsException
        val details = refused.terms.user_data_treatment_consent!!
        // The refused terms' title, body and agree and disagree labels become the ConnectionTerms
        // sent on the retry.
        val terms = createConnectionTerms(details.title, details.body, details.agree, details.disagree)

        // The same token, sent again with the terms, is expected to authenticate alice and leave
        // the channel CONNECTED.
        channel.connectWithAccessToken(token, arrayOf(terms))
        assertEquals("alice", (events.next() as CallClientConnectedUser).userAlias)
        assertEquals(ConnectionStatus.CONNECTED, channel.status)
    }

    @Test
    fun accessLinkConnectsAsItsUser() {
        // No user id is given here, because the access link names the user.
        val (channel, events) = dialChannel(null)
        val link = server.directory.issueAccessLink("bob", server.baseUrl)
        channel.connectWithAccessLink(link, arrayOf(consent()))
        assertEquals("bob", (events.next() as CallClientConnectedUser).userAlias)
    }

    @Test
    fun wrongTokenIsRefused() {
        val (channel, events) = dialChannel("carol")
        // With terms passed, only the wrong token can cause the refusal.
        channel.connectWithAccessToken("wrong", arrayOf(consent()))
        assertTrue(events.next() is DialChannelCancellation)
        // The refusal reaches the observer before the socket thread has closed the channel.
        var tries = 0
        // Up to 200 tries 10 ms apart, about 2 s, idling the main looper on each try.
        while (channel.status != ConnectionStatus.DISCONNECTED && tries++ < 200) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(ConnectionStatus.DISCONNECTED, channel.status)
    }

    @Test
    fun connectedClientUpdatesItsToken() {
        val (channel, events) = dialChannel("alice")
        channel.connectWithAccessToken(server.directory.issueToken("alice").value, arrayOf(consent()))
        events.next() as CallClientConnectedUser
        val fresh = server.directory.issueToken("alice").value
        // A fresh token sent through answerCall is expected to run the first callback, and the
        // queue then holds updated.
        channel.answerCall(fresh, { events.put("updated") }, { events.put(it) })
        assertEquals("updated", events.next())
        // One of alice's sockets on the server is expected to hold the fresh token under
        // DialEvents.TOKEN.
        assertTrue(server.dial.sockets["alice"]!!.any { it.get<String>(DialEvents.TOKEN) == fresh })
    }

    @Test
    fun refusedTokenUpdateIsReportedAsAnError() {
        val (channel, events) = dialChannel("bob")
        channel.connectWithAccessToken(server.directory.issueToken("bob").value, arrayOf(consent()))
        events.next() as CallClientConnectedUser
        channel.answerCall("wrong", { events.put("updated") }, { events.put(it) })
        // A refused update is expected to reach the listener first as a DialChannelCancellation,
        // after which the error callback gets the server's message.
        assertTrue(events.next() is DialChannelCancellation)
        assertEquals("Unknown access token", events.next())
    }

    /**
     * Terms passed on connection, so authentication does not stop to ask for consent.
     */
    private fun consent(): Connector.State.Connecting.TermsAgreementRequired.ConnectionTerms =
        createConnectionTerms("Personal data", "", "Agree", "Disagree")

    /** Waits for the next event, letting the main looper run what the channel posts to it. */
    private fun LinkedBlockingQueue<Any>.next(): Any {
        // 200 tries 50 ms apart, about 10 s, before failing.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            poll()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no event from the dial channel")
    }

    private fun dialChannel(userId: String?): Pair<DialChannel, LinkedBlockingQueue<Any>> {
        val channel = DialChannel(configuration, userId, DialingHost(url = configuration.endpoint()))
        val events = LinkedBlockingQueue<Any>()
        // Only the two authentication callbacks record anything. Every other callback is a no-op.
        channel.addObserver(object : DialChannelListener {
            override fun onUserAuthenticated(user: CallClientConnectedUser, company: CallClientCompanyDetails) { events.put(user) }
            override fun onUserAuthenticationError(exception: DialChannelException) { events.put(exception) }
            override fun onChannelConnected(channel: NetworkChannel<*, *>) = Unit
            override fun onChannelDisconnected(channel: NetworkChannel<*, *>) = Unit
            override fun onChannelReconnecting(channel: NetworkChannel<*, *>) = Unit
            override fun onEventReceived(customEvent: CustomEvent, onSuccess: ((Any?) -> Unit)?, onError: ((String, String) -> Unit)?) = Unit
            override fun onActiveCallListReceived(activeCalls: List<ActiveCall>) = Unit
            override fun onUserForceDisconnected(reason: ForceDisconnectEvent.Reason) = Unit
            override fun onUserAuthenticationIsAboutToExpire(expiry: Date) = Unit
            override fun onUserUpdate(user: CallClientUser) = Unit
            override fun onCallParticipantStatusChanged(callId: String, userId: String, userStatus: com.privator.communication_center.call.participant.CallParticipantStatus) = Unit
            override fun onCallAnswered(callId: String, userId: String) = Unit
            override fun onCallEnded(callId: String, userId: String?, reason: com.privator.communication_center.call.Call.EndReason) = Unit
            override fun onCallDeclined(callId: String, userId: String, reason: com.privator.communication_center.call.Call.EndReason) = Unit
            override fun onCallTypeUpgraded(callId: String, userId: String) = Unit
        })
        channels += channel
        return channel to events
    }

    companion object {
        private val server = StandInServer(StandInServer.Settings(port = ServerSocket(0).use { it.localPort }))

        /** The SDK's own endpoint, reached on the stand-in: the test's http stack maps the host and port. */
        private val configuration = object : Configuration {
            override val appId = "demo-app"
            override val environment: Environment = Environment.Production
            override val region: Region = Region.Europe
            override val logger = null
            override val httpStack: OkHttpClient = StandInClients.httpStack(server)
        }

        @BeforeClass
        @JvmStatic
        fun start() = server.start()

        @AfterClass
        @JvmStatic
        fun stop() = server.stop()
    }
}
