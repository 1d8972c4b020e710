/*
 * Serializable error pairing a required message string with a required ResponseError payload.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal class ConnectionError(val message: String, val data: ResponseError)
