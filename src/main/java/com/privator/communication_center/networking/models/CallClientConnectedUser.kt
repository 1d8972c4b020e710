/*
 * Serializable pair of a user alias and a camera flag.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal data class CallClientConnectedUser(
    val userAlias: String,
    val allowCamera: Boolean,
)
