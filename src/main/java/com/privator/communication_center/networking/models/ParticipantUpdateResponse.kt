/*
 * Deserializable participant update with room and user aliases; the optional reason is read from
 * JSON key "reason" or "state".
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
internal class ParticipantUpdateResponse(
    var roomAlias: String,
    var userAlias: String,
    @JsonNames("reason", "state") var reason: String?,
)
