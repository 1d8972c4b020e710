/*
 * Builds call participants from a dial-call response. The `participants` property passes `users`
 * and `initiator` to the `with` extension. The user whose alias equals the initiator becomes the
 * caller and all other users become callees. If no user matches, a caller is made from the
 * initiator alone with `NotInCall` status.
 */
package com.privator.communication_center.networking.models

import com.privator.communication_center.call.participant.BaseCallParticipant
import com.privator.communication_center.call.participant.BaseCallParticipants
import com.privator.communication_center.call.participant.CallParticipantStatus
import kotlinx.serialization.Serializable

/**
 * DialCallResponse
 */
@Serializable
internal class DialCallResponse(
    var roomAlias: String? = null,
    var callHost: CallHost? = null,
    var initiator: String? = null
) {
    var users: List<DialParticipant>? = null
    var options: CallOptionResponse? = null
    var joinUrl: String? = null

    /**
     * Recomputed on every read from the current `users` and `initiator`, so later changes to
     * either field show up here.
     */
    val participants: BaseCallParticipants?
        get() = users.with(initiator)

    /**
     * Transform the dialed users into a BaseCallParticipants object, with the initiator as owner
     *
     * @return BaseCallParticipants object, or null if the users or the initiator are missing
     */
    internal fun List<DialParticipant>?.with(
        initiator: String?
    ): BaseCallParticipants? {
        if (this == null || initiator == null) return null

        var ownerBaseCallParticipant: BaseCallParticipant? = null
        val participants = mutableListOf<BaseCallParticipant>()
        this.forEach {
            val userAlias = it.user.userAlias
            // If several users share the initiator's alias, the last one becomes the caller and
            // the earlier ones are left out of both caller and callees.
            if (userAlias == initiator) ownerBaseCallParticipant = BaseCallParticipant(
                userId = userAlias,
                status = it.status.toParticipantStatus()
            ) else participants.add(
                BaseCallParticipant(
                    userId = userAlias,
                    status = it.status.toParticipantStatus()
                )
            )
        }
        // Example: users a and b with initiator c give caller c with `NotInCall` and callees a and
        // b.
        return BaseCallParticipants(
            caller = ownerBaseCallParticipant
                ?: BaseCallParticipant(
                    userId = initiator,
                    status = CallParticipantStatus.NotInCall
                ), callees = participants
        )
    }

}
