package com.privator.communication_center.session

import com.calmevo.video_networking.connector.ConnectedUser

/**
 * A simple implementation of [ConnectedUser] identified by its [userId].
 */
data class CallClientConnectedUser(
    override val userId: String,
) : ConnectedUser
