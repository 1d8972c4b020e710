/*
 * Holds audio and video mute flags; both default to unmuted.
 */
package com.calmevo.video_core_av.networking.models

data class MuteStreamOption(var audio: Boolean = false, var video: Boolean = false)
