package com.calmevo.video_core_av

/**
 * Internal contract for anything identified by a user alias.
 */
internal interface BaseUser {
    val userAlias: String
}
