package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

/**
 * The room response
 *
 * @param roomAlias The alias of the room accessed
 * @param userAlias The alias of the user that perform the request
 */
@Serializable
class RoomResponse(var roomAlias: String, var userAlias: String = "")
