/*
 * Serializable wrapper carrying a single access token string.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
data class AuthRequest(val accessToken: String)
