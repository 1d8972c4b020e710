/*
 * Mutable channel record: the room key, group flag and name come from the constructor, and ids and
 * sync, message, read and pin times are set later.
 */
package com.calmevo.video.conversation.internal.chat_client.database.entities

internal class ChatDbChannel(
    val roomStructureKey: String,
    group: Boolean,
    var channelName: String?,
) {
    var lastSyncTime: Long? = null
    var serverId: String? = null
    var localId: String? = null
    var lastMessageTime: Long? = null
    var lastReadTime: Long? = null
    var lastPinnedTime: Long? = null
    var group: Boolean? = group
    /**
     * Starts equal to channelName but is a separate field, so changing one leaves the other as it
     * was.
     */
    var displayName: String? = channelName

    override fun toString(): String {
        return "ChatDbChannel(server_id='$serverId', local_id='$localId', group='$group', name='$channelName'"
    }
}
