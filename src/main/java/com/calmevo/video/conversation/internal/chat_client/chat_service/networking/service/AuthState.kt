package com.calmevo.video.conversation.internal.chat_client.chat_service.networking.service

import java.util.Date

/**
 * Authentication state of the chat service
 */
sealed class AuthState {

    /**
     * Any state where the user is not connected to the server
     */
    sealed class Inactive: AuthState() {

        /**
         * Idle is one of the Inactive states, so requests made through ChatApiClient while in it
         * fail with ChatUnauthorizedException.
         */
        object Idle : Inactive()

        /**
         * Service is stopped
         */
        object Stopped : Inactive()

        /**
         * User is not authorized to access the server
         */
        data object Unauthorized : Inactive()
    }

    /**
     * Access token states
     */
    sealed class Token: AuthState() {

        /**
         * User is authorized to access the server
         */
        data object Authorized : Token()

        /**
         * The access token is about to expire
         */
        data class AboutToExpire(val expiresAt: Date?) : Token()
    }

    /**
     * Authorizing the user to access server
     */
    data class Authorizing(val attempt: Int) : AuthState()
}
