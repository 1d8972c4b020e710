package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

/**
 * Room request
 */
@Serializable
class RoomRequest(var roomAlias: String)
