/*
 * Serializable single-field data class holding a user alias; equality compares only that alias.
 */
package com.calmevo.video.conference.internal.comm_center.call

import kotlinx.serialization.Serializable

@Serializable
internal data class MuteParticipantEvent(
    val userAlias: String
)
