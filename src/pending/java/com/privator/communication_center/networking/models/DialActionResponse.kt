package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

/**
 * DialActionResponse
 */
@Serializable
class DialActionResponse(
    var roomAlias: String? = null,
    var callHost: CallHost? = null
)
