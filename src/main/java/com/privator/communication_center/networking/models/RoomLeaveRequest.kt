package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

/**
 * A class that represents the room exit request
 *
 * @param roomAlias The alias of the room to leave
 * @param reason The reason of the leaving
 */
@Serializable
class RoomLeaveRequest(var roomAlias: String, var reason: String? = null)
