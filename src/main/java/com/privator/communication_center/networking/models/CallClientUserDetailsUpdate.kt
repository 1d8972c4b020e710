/*
 * Serializable payload holding a nullable display name and a nullable avatar.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal data class CallClientUserDetailsUpdate(val displayName: String?, val avatar: String?)
