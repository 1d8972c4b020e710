/*
 * Serializable data class that pairs a user id with a verified flag.
 */
package com.calmevo.video.conference.internal.comm_center.call

import kotlinx.serialization.Serializable

@Serializable
internal data class IdentityVerification(val userId: String, val verified: Boolean)
