/*
 * Serializable callback reply with optional contextually serialized data and an optional
 * ResponseError, both null by default.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
internal class CallbackResponse(@Contextual val data: Any? = null, val error: ResponseError? = null)
