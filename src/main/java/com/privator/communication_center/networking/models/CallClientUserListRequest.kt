/*
 * Serializable request body carrying a mutable list of user strings.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal data class CallClientUserListRequest(var users: List<String>)
