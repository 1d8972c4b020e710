package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

/**
 * DialActionResponse
 */
@Serializable
internal class DialActionResponse(
    var roomAlias: String? = null,
    var callHost: CallHost? = null
)
