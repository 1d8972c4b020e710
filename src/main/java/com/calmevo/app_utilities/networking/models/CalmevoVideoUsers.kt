/*
 * Serializable wrapper around a list of CalmevoVideoUser entries; because the list has a default,
 * a missing users field decodes to an empty list.
 */
package com.calmevo.app_utilities.networking.models

import kotlinx.serialization.Serializable

@Serializable
data class CalmevoVideoUsers(val users: List<CalmevoVideoUser> = emptyList())
