/*
 * Handles the active-call list received for a connected user. It marks the user connected,
 * completes the pending connection result and, when a dialing channel exists, starts a pending
 * outgoing call and records completed synchronization.
 */
package com.privator.communication_center.call_client

import com.privator.communication_center.call.Call
import com.privator.communication_center.networking.models.ActiveCall
import com.privator.communication_center.networking.models.CallClientConnectedUser
import com.calmevo.video_networking.connector.Connector
import com.calmevo.video_utils.ExecutorsServiceFactory
import java.util.Date

internal class AuthenticatedCallsHandler(
    private val client: CallClient,
    private val user: CallClientConnectedUser,
    private val dialingObserver: CallClientDialingChannelObserver
) :
    (List<ActiveCall>) -> Unit {

    override fun invoke(calls: List<ActiveCall>) {
        // Both connectors are marked, and the safe calls skip whichever is null.
        client.accessTokenConnector?.setConnected(user.userAlias)
        client.accessLinkConnector?.setConnected(user.userAlias)

        (client.accessTokenConnector ?: client.accessLinkConnector)?.connectedUser?.value?.let { it ->
            client.deferredConnectionResult?.complete(it)

            // With no dialing channel, the connection result is still completed, but
            // synchronization is never marked complete.
            if (client.dialingChannel == null) return@let

            // The list reaches the dialing observer only when the client has a token connector and
            // no link connector.
            if (client.accessLinkConnector == null && client.accessTokenConnector != null)
                dialingObserver.onActiveCallListReceived(calls)

            // A call is created only when exactly one idle outgoing call is registered, so zero or
            // two such calls create nothing.
            client.registry.values.filter { it.status == Call.Status.IDLE && it.direction == Call.Direction.OUTGOING }
                .takeIf { it.size == 1 }?.singleOrNull()?.let { call ->
                    call.create(
                        creationObservers = client.creationObservers,
                        dialingChannel = client.dialingChannel!!
                    )
                }
            // The synchronization update and its log run later, on the main executor.
            ExecutorsServiceFactory.mainExecutorService.submit {
                client.synchronization.value = Connector.Synchronization.Active.Completed(Date())
                client.logger?.debug(
                    256,
                    message = "CallClient state: ${client.state.value}, synchronization state: ${client.synchronization.value}"
                )
            }
        }
    }
}
