package com.calmevo.video_networking.connector

import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.Deferred

/**
 * Connector is the component responsible of establishing a connection between client app and the backend.
 * Given a set of credentials, the Connector will manage the connection with the server and
 * will provide info on the current state of the connection.
 */
interface Connector {

    /**
     * Provides info on the current state of the connection
     */
    val state: StateFlow<State>

    /**
     * Provides info on the current user
     */
    val connectedUser: StateFlow<ConnectedUser?>

    /**
     * Connects to the backend using the access link.
     *
     * @param accessLink the access link provided from backend to be used to connect to the SDK
     */
    fun connect(accessLink: String): Deferred<ConnectedUser>

    /**
     * Connects to the backend using the userId and the access token provider.
     *
     * @param userId the userId to be used for the connection
     * @param accessTokenProvider the access token provider used to retrieve an access token from the backend
     */
    fun connect(userId: String, accessTokenProvider: AccessTokenProvider): Deferred<ConnectedUser>

    /**
     * Disconnects from the backend
     *
     * @param cleanUp Default false.
     */
    fun disconnect(cleanUp: Boolean = false)

    /**
     * Provides info on the synchronization
     */
    val synchronization: StateFlow<Synchronization>

    /**
     * Represent the connection states.
     */
    sealed class State {

        /**
         * The connection has been marked as disconnected
         */
        sealed class Disconnected : State() {
            /**
             * The companion makes `Disconnected` itself usable as a state value. toString is
             * overridden because an object's default prints the class name and a hash.
             */
            companion object : Disconnected() {
                override fun toString() = "Disconnected"
            }

            /**
             * Errors are Disconnected subtypes, so a check for `is Disconnected` also matches
             * every error.
             */
            sealed class Error : Disconnected() {
                data object InvalidCredentials : Error() {
                    override fun toString() = "InvalidCredentials"
                }

                data object ExpiredCredentials : Error() {
                    override fun toString() = "ExpiredCredentials"
                }

                data object UserInactive : Error() {
                    override fun toString() = "UserInactive"
                }

                data object UnsupportedVersion : Error() {
                    override fun toString() = "UnsupportedVersion"
                }

                data object EndOfSupport : Error() {
                    override fun toString(): String = "EndOfSupport"
                }

                /**
                 * Keeps the generated data-class toString, which includes the reason.
                 */
                data class Unknown(val reason: String) : Error()
            }
        }

        /**
         * The connection is trying to be established
         */
        sealed class Connecting : State() {
            /**
             * Same pattern as Disconnected: `Connecting` alone is the plain state, and its
             * subtypes carry detail.
             */
            companion object : Connecting() {
                override fun toString() = "Connecting"
            }

            /**
             * Values with different attempt numbers are unequal, so a StateFlow emits each one. A
             * repeated equal value would be conflated.
             */
            data class AuthenticationAttempted(val attempt: Int) : Connecting()

            data class TermsAgreementRequired(val requiredTerms: List<ConnectionTerms>) : Connecting() {
                data class ConnectionTerms(override val name: String, val titleFieldText: String, val bodyFieldText: String, val agreeButtonText: String, val disagreeButtonText: String) : Terms {
                    /**
                     * Each terms entry holds its own answer, starting as Pending. Data-class
                     * equals and hashCode use only constructor fields, so two entries with the
                     * same texts are equal whatever their answers.
                     */
                    private val _state = MutableStateFlow<Terms.State>(Terms.State.Pending)
                    override val state: StateFlow<Terms.State> = _state
                    /**
                     * Calls are not guarded, so the latest of agree or decline wins.
                     */
                    override fun agree() { _state.value = Terms.State.Agreed }
                    override fun decline() { _state.value = Terms.State.Declined }
                }
            }
        }

        /**
         * The connection is marked as connected
         */
        sealed class Connected : State() {
            companion object : Connected() {
                override fun toString() = "Connected"
            }

            /**
             * A Connected subtype, so `is Connected` stays true while authentication refreshes.
             */
            data class AuthenticationRefreshing(val attempt: Int) : Connected()
        }

        /**
         * The connection is disconnecting
         */
        sealed class Disconnecting : State() {
            companion object : Disconnecting() {
                override fun toString() = "Disconnecting"
            }
        }
    }

    /**
     * Represent the synchronization states.
     */
    sealed class Synchronization {

        /**
         * The server is currently active
         */
        sealed class Active : Synchronization() {

            /**
             * The server is syncing
            */
            data object InProgress : Active() {
                override fun toString(): String = "InProgress"
            }
            /**
             * The server completed the sync
             *
             * @param date the last synchronization date
             */
            data class Completed(val date: Date) : Active()
        }

        /**
         * The server is not active
         */
        sealed class NotActive : Synchronization() {
            /**
             * `NotActive` alone serves as the value of this state.
             */
            companion object : NotActive() {
                override fun toString() = "NotActive"
            }
        }
    }
}
