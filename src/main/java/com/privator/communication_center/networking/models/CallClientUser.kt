/*
 * Serializable user record: alias, camera flag, and a display name and avatar that may be null.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal data class CallClientUser(
    val userAlias: String,
    val allowCamera: Boolean,
    val displayName: String?,
    val avatar: String?
)
