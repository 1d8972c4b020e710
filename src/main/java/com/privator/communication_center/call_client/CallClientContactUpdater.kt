package com.privator.communication_center.call_client

import android.net.Uri
import android.webkit.URLUtil
import com.privator.communication_center.networking.models.CallClientUser
import kotlinx.coroutines.CompletableDeferred

/**
 * Default contact updater for the client
 * @property client CallClient instance.
 */
internal class CallClientContactUpdater(private val client: CallClient) : CallClientContacts.ContactUpdater {

    /**
     * Get a user
     * @param userId the userId
     */
    override suspend fun get(userId: String): Result<CallClientUser> {
        val deferred: CompletableDeferred<Result<CallClientUser>> = CompletableDeferred()
        // The channel reports through callbacks, so the result is bridged into this suspend call
        // by the deferred.
        val channel = client.dialingChannel
            ?: return Result.failure(Throwable("Dialing channel is not available"))
        channel.dialUser(
            userId,
            {
                deferred.complete(Result.success(it))
            },
            { error ->
                deferred.complete(Result.failure(Throwable(error)))
            })
        return deferred.await()
    }

    /**
     * Subscribe for updates
     * @param userId the userId
     */
    override suspend fun subscribe(userId: String) {
        client.dialingChannel?.dropGroup(listOf(userId))
    }

    /**
     * Unsubscribe for updates
     * @param userId the userId
     */
    override suspend fun unsubscribe(userId: String) {
        client.dialingChannel?.removeGroup(listOf(userId))
    }

    /**
     * Update a user information
     * @param name optional name
     * @param image optional image
     */
    override suspend fun update(name: String?, image: Uri?): Boolean {
        // With nothing to change, the channel is not contacted and the result is false.
        if (name == null && image == null) return false
        val deferred: CompletableDeferred<Boolean> = CompletableDeferred()
        // Only http or https image strings are sent. Any other scheme, such as a file or content
        // Uri, becomes a null avatarUrl while the name is still sent.
        val avatarUrl: String? = image?.toString()?.let {
            if (URLUtil.isHttpUrl(it) || URLUtil.isHttpsUrl(it))
                it
            else null
        }
        // Completes with the channel's own Boolean result for the update.
        val channel = client.dialingChannel ?: return false
        channel.transferCall(name, avatarUrl) {
            deferred.complete(it)
        }
        return deferred.await()
    }
}
