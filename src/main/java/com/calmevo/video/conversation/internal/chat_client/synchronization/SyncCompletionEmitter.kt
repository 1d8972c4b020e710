/*
 * Records that a sync has finished: it prunes stale entries, stores the returned time as the
 * user's sync anchor, then emits a Completed state carrying that time.
 */
package com.calmevo.video.conversation.internal.chat_client.synchronization

import com.calmevo.video.conversation.internal.chat_client.database.ChatDatabase
import com.calmevo.video.conversation.internal.chat_client.database.entities.UserAnchor
import com.calmevo.video.conversation.internal.chat_client.utils.ChatTimeUtils
import com.calmevo.video_networking.connector.Connector
import com.calmevo.video_utils.logging.PriorityLogger

internal class SyncCompletionEmitter(
    private val database: ChatDatabase,
    private val userId: String,
    private val logger: PriorityLogger?
) {
    suspend fun emit() {

        // The millis returned by pruning become the completion time.
        val millis = database.pruneStaleEntries()
        val syncedAt = ChatTimeUtils.format(millis)
        database.getConsumptionDao().insertSynchData(UserAnchor(userId, syncedAt))

        logger?.verbose("syncWithRemote", "Synchronization completed at: ${syncedAt}...")

        // Parsing the stored string makes the emitted timestamp match the saved anchor exactly.
        val timestamp = ChatTimeUtils.parse(syncedAt)
        synchronizationState().emit(Connector.Synchronization.Active.Completed(timestamp))
    }
}
