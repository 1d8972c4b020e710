/*
 * A serializable BaseUser holding only a mutable, nullable alias that defaults to null.
 */
package com.calmevo.video_core_av.room

import com.calmevo.video_core_av.BaseUser
import kotlinx.serialization.Serializable

@Serializable
data class RoomUser(override var userAlias: String? = null) : BaseUser
