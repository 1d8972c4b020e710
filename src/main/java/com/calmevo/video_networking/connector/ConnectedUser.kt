package com.calmevo.video_networking.connector

/**
 * Info on the connected user
 */
interface ConnectedUser {
    /**
     * The id of the user the current connection belongs to.
     */
    val userId: String
}
