/*
 * Internal User carrying only a userId; as a data class it compares by that id.
 */
package com.calmevo.video

internal data class ConnectedUser(override val userId: String): User
