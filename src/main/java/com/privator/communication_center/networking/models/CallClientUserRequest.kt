/*
 * Serializable request body carrying one mutable user string.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal data class CallClientUserRequest(var user: String)
