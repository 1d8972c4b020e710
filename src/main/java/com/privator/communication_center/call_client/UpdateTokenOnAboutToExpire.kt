/*
 * Requests a new access token and, on success, passes it to the dialing channel's answerCall. A
 * null connector or channel skips everything.
 */
package com.privator.communication_center.call_client

internal suspend fun CallClient.updateTokenOnAboutToExpire() {
    accessTokenConnector?.requestNewToken()?.onSuccess { token ->
        dialingChannel?.answerCall(
            token,
            {
                // Takes the most recently replayed connected user. An empty cache gives null, so
                // an error is logged instead.
                val userId = connectedUser.replayCache.lastOrNull()?.userId
                val connector = accessTokenConnector
                // A missing connector is reported the same way as a missing user
                if (userId != null && connector != null) connector.setConnected(userId) else logger?.error(256, message = "Unable to update token, user is null!")
            },
            { e -> logger?.error(256, message = "CallClient usable to update token with error: $e") }
        )
    }
}
