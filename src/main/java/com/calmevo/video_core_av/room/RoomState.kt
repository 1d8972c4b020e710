/*
 * The seven values reported by Room.roomState and passed to onRoomStateChanged.
 */
package com.calmevo.video_core_av.room

enum class RoomState {
    DISCONNECTED,
    CONNECTING,
    RECONNECTING,
    CONNECTED,
    DISPOSING,
    DISPOSED,
    FAILED
}
