package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

/**
 * Ringing response
 */
@Serializable
data class RingingResponse(val roomAlias: String, val state: String = "ringing")
