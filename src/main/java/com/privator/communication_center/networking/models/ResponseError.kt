package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

/**
 * Response error
 */
@Serializable
open class ResponseError(var code: String, override var message: String, var terms: Terms? = null) : Throwable(message)
