/*
 * Room database class that exposes five DAO getters and one lazily built instance shared through
 * the companion object; pruneStaleEntries combines values read from two of those DAOs.
 */
package com.calmevo.video.conversation.internal.chat_client.database

import androidx.room.Room
import androidx.room.RoomDatabase
import com.calmevo.video.conversation.internal.chat_client.database.dao.ChannelUserJoinDao
import com.calmevo.video.conversation.internal.chat_client.database.dao.ChatDao
import com.calmevo.video.conversation.internal.chat_client.database.dao.MessageDao
import com.calmevo.video.conversation.internal.chat_client.database.dao.SynchDataDao
import com.calmevo.video.conversation.internal.chat_client.database.dao.ReactionDao
import com.calmevo.video_utils.ContextRetainer
import kotlin.math.min

internal abstract class ChatDatabase : RoomDatabase() {

    abstract fun getChannelDao(): ChannelUserJoinDao

    abstract fun getUserDao(): ChatDao

    abstract fun getChannelUserDao(): MessageDao

    abstract fun getConsumptionDao(): SynchDataDao

    abstract fun getAnchorDao(): ReactionDao

    /**
     * Each null result counts as 0 before the minimum is taken, so 500 and null give 0, while 500
     * and 300 give 300.
     */
    suspend fun pruneStaleEntries(): Long {
        val messageTime = getChannelUserDao().getAllMessages() ?: 0L
        val anchorTime = getAnchorDao().getLatestTimestamp() ?: 0L
        return min(messageTime, anchorTime)
    }

    companion object {
        /**
         * The database is built on the first getInstance call under lazy's default synchronized
         * lock, and ContextRetainer.context is read at that moment; when no migration matches,
         * fallbackToDestructiveMigration has Room drop and recreate the tables.
         */
        private val databaseLazy: Lazy<ChatDatabase> = lazy {
            Room.databaseBuilder(ContextRetainer.context, ChatDatabase::class.java, "privator_chat_database.db")
                .fallbackToDestructiveMigration()
                .build()
        }

        fun getInstance() = databaseLazy.value
    }
}
