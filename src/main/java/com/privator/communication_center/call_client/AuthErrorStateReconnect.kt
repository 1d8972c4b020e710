/*
 * Whatever Terms state it is handed, it responds by calling the client's internal connect once.
 */
package com.privator.communication_center.call_client

import com.calmevo.video_networking.connector.Terms

internal class AuthErrorStateReconnect(
    private val client: CallClient
) : suspend (Terms.State) -> Unit {
    override suspend operator fun invoke(state: Terms.State) {
        client.internalConnect()
    }
}
