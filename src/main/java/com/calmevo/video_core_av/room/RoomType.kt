package com.calmevo.video_core_av.room

/**
 * Specifies the type of the room
 */
enum class RoomType{
    /**
     * Every RoomInfo needs one of these, because roomType has no default.
     */
    RELAY,
    ROUTED
}
