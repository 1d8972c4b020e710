package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

/**
 * A dial participant
 *
 * @param user the participant user
 * @param status the participant status
 */
@Serializable
class DialParticipant(val user: User, val status: String? = "") {

    /**
     * User
     *
     * @param userAlias the user alias
     */
    @Serializable
    class User(val userAlias: String)
}
