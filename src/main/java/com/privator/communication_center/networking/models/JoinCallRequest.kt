package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

/**
 * Request to join a call.
 *
 * @property url The call url to join.
 */
@Serializable
internal class JoinCallRequest(val url: String)
