package com.calmevo.video_core_av

/**
 * Contract for anything identified by a user alias.
 */
interface BaseUser {
    val userAlias: String?
}
