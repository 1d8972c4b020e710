package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

/**
 * Stop dial response
 *
 * @property roomAlias The alias of the room
 * @property userAlias The alias of the user who called for the ring stop
 * @property reason The reason why the ring is stopped
 */
@Serializable
class StopDialResponse(var roomAlias: String, var userAlias: String? = null, var reason: String? = null)
