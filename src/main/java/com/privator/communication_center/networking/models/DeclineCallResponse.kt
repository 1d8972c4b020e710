/*
 * Serializable model with required room and user aliases; reason defaults to null when absent.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

@Serializable
internal class DeclineCallResponse(var roomAlias: String, var userAlias: String, var reason: String? = null)
