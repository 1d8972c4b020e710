/*
 * Serializable payload holding an expiry time as an unparsed, reassignable string.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
data class AuthIsAboutToExpire(var expiresAt: String)
