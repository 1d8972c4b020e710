package com.calmevo.video_core_av.room.exceptions

/**
 * Room token exception
 */
class RoomTokenException(message: String) : Throwable(message)
