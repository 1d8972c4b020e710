package com.privator.android_audiosession.session

/**
 * The state of the audio call session
 */
enum class AudioCallSessionState {
    STOPPED,
    RUNNING
}
