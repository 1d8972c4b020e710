/*
 * Holds a channel's synced state in mutable fields, and equality depends on the server key or,
 * when either key is empty, on a derived insertion time. Working out that time can make a
 * synchronous DAO lookup of the current user id, which is then cached for each instance.
 */
package com.calmevo.video.conversation.internal.chat_client.database.entities

import com.calmevo.video.conversation.internal.chat_client.database.ChatDatabase
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

internal class DatabaseChannelState {
    var channelId: String? = null
    var serverKey: String? = null
    var title:String = ""
    var pendingSync = false
    var lastInsertion: Long? = null
    var lastRead: Long? = null
    var lastUpdate: Long? = null
    var lastSeen: Long = -1
    var extra: String = ""
    var jsonData: String = "{}"

    var description:String = ""

    var pendingInsertionTime: Long? = null

    var databaseId: Long? = null

    // cached userId lookup
    private var cachedUserId: String? = null
    /**
     * The DAO is queried only while the cache is null, so a null userId is queried again on every
     * call.
     */
    private fun resolveUserId(): String? {
        if (cachedUserId == null) {
            cachedUserId = ChatDatabase.getInstance().getConsumptionDao().getSynchData()?.userId
        }
        return cachedUserId
    }

    /**
     * lastInsertion wins, then the nonzero JSON value under pending_insertion_<userId>, then
     * pendingInsertionTime, and otherwise -1; with lastInsertion null, a JSON value of 0 and
     * pendingInsertionTime 1200, the result is 1200. jsonData must parse as JSON, or JSONObject
     * throws.
     */
    private val pendingInsertionInMillis: Long get() {
        val pendingInsertionJsonValue = JSONObject(jsonData).optLong("pending_insertion_${resolveUserId()}")
        val pendingInsertion = if (pendingInsertionJsonValue != 0L) pendingInsertionJsonValue else pendingInsertionTime
        val dateInMillis = lastInsertion ?: pendingInsertion ?: -1
        return Calendar.getInstance(Locale.getDefault()).apply {
            timeInMillis = dateInMillis
        }.timeInMillis
    }

    override fun equals(other: Any?): Boolean {
        if ((other is DatabaseChannelState).not()) return false
        val state = other as DatabaseChannelState
        // Only an empty key switches to comparing times, so keys "" and "abc" compare times, while
        // null keys on both sides compare equal through ==.
        return if (state.serverKey == "" || serverKey == "")
            state.pendingInsertionInMillis == pendingInsertionInMillis
        else state.serverKey == serverKey
    }

    /**
     * A null serverKey hashes to 0 through Kotlin's nullable hashCode.
     */
    override fun hashCode(): Int {
        return serverKey.hashCode()
    }
}
