package com.calmevo.video_extension_audio.extensions

import com.privator.android_audiosession.model.AudioOutputDevice

/**
 * Audio output connection error
 *
 * @property audioOutputDevice Output device
 * @property isInSystemCall True if there is a system call ongoing, false otherwise
 */
data class AudioOutputConnectionError(val audioOutputDevice: AudioOutputDevice, val isInSystemCall: Boolean)
