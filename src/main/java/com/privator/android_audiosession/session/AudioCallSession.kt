package com.privator.android_audiosession.session

/**
 * Holds the single audio call session of the process
 */
object AudioCallSession {

    @get:JvmName("instance")
    val instance: AudioCallSessionInstance by lazy { AudioCallSessionInstance() }

    fun getInstance(): AudioCallSessionInstance = instance
}
