/*
 * Serializable pairing of a reassignable connected user with fixed company details.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthResponse(
    var user: CallClientConnectedUser,
    val company: CallClientCompanyDetails,
)
