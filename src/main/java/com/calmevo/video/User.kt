/*
 * Minimal identity shared by contacts, participants and the connected user: only a userId.
 */
package com.calmevo.video

interface User {
    val userId: String
}
