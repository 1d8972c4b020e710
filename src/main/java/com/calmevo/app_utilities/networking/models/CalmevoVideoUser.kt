/*
 * Serializable model of one user, identified only by its string id, used as the element type of
 * CalmevoVideoUsers.
 */
package com.calmevo.app_utilities.networking.models

import kotlinx.serialization.Serializable

@Serializable
data class CalmevoVideoUser(val id: String)
