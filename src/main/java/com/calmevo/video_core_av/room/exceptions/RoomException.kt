package com.calmevo.video_core_av.room.exceptions

/**
 * Room exception
 */
class RoomException(message: String) : Throwable(message)
