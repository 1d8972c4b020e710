/*
 * Converts a networking-layer connected user into the public User, keeping only its userId.
 */
@file:JvmName("UserKt")

package com.calmevo.video

fun com.calmevo.video_networking.connector.ConnectedUser.map(): User {
    return ConnectedUser(userId)
}
