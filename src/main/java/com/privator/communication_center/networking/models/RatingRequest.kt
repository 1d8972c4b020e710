/*
 * Serializable body carrying a rating, message and session alias.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal data class RatingRequest(
    val rating: Int,
    val message: String,
    val sessionAlias: String
)
