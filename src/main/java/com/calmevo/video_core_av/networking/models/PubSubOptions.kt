/*
 * Options that choose audio and video, with an optional initial mute state.
 */
package com.calmevo.video_core_av.networking.models

data class PubSubOptions(var withAudio:Boolean = true, var withVideo:Boolean = true) {
    var muteStream: MuteStreamOption? = null
}
