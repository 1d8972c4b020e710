/*
 * A participant is either InCall or in one of several NotInCall states.
 */
package com.privator.communication_center.call.participant

sealed class CallParticipantStatus {

    object InCall : CallParticipantStatus()

    sealed class NotInCall : CallParticipantStatus() {

        object Ringing : NotInCall()

        object NoAnswer : NotInCall()

        object Answered : NotInCall()

        object Declined : NotInCall()

        object UserDisconnected : NotInCall()

        /**
         * This companion lets the bare name NotInCall be used as a status value, as
         * BaseCallParticipant's default does.
         */
        companion object : NotInCall()
    }

}
