package com.calmevo.video

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

sealed class State {

    sealed class Connected : State() {
        // The companion instance stands for the plain connected state
        companion object : Connected() {
            override fun toString(): String = "Connected"
        }

        data class AuthenticationRefreshing(val attempt: Int) : Connected()
    }

    sealed class Connecting : State() {
        // The companion instance stands for the plain connecting state
        companion object : Connecting() {
            override fun toString(): String = "Connecting"
        }

        data class AuthenticationAttempted(val attempt: Int) : Connecting()

        data class TermsAgreementRequired(val requiredTerms: List<ConnectionTerms>) : Connecting() {

            data class ConnectionTerms(
                override val name: String,
                val titleFieldText: String,
                val bodyFieldText: String,
                val agreeButtonText: String,
                val disagreeButtonText: String
            ) : Terms {

                /**
                 * Every terms entry starts Pending; agree and decline overwrite each other, so the
                 * last call wins.
                 */
                private val mutableState: MutableStateFlow<Terms.State> = MutableStateFlow(Terms.State.Pending)

                /**
                 * Exposed read-only, so only agree and decline change the state.
                 */
                override val state: StateFlow<Terms.State> = mutableState

                // The connector's own terms entry this copy was made from: the answer goes to it too.
                internal var source: com.calmevo.video_networking.connector.Terms? = null

                override fun agree() {
                    mutableState.value = Terms.State.Agreed
                    source?.agree()
                }

                override fun decline() {
                    mutableState.value = Terms.State.Declined
                    source?.decline()
                }
            }
        }
    }

    sealed class Disconnected : State() {

        sealed class Error : Disconnected() {
            data object ExpiredCredentials : Error()
            data object InvalidCredentials : Error()
            data object UserInactive : Error()
            data object UnsupportedVersion : Error()
            data object EndOfSupport : Error()
            /**
             * Catch-all error carrying a free-text reason.
             */
            data class Unknown(val reason: String) : Error()
        }

        // The companion instance stands for the plain disconnected state
        companion object : Disconnected() {
            override fun toString(): String = "Disconnected"
        }
    }

    sealed class Disconnecting : State() {
        // The companion instance stands for the plain disconnecting state
        companion object : Disconnecting() {
            override fun toString(): String = "Disconnecting"
        }
    }
}
