/*
 * Public immutable pair of a user id and an anchor string.
 */
package com.calmevo.video.conversation.internal.chat_client.database.entities

public class UserAnchor(
    public val userId: String,
    public val anchor: String
)
