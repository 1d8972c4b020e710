package com.privator.android_audiosession.router.strategy

import com.privator.android_audiosession.model.AudioOutputDevice

/**
 * Router routing strategy.
 */
internal interface RoutingStrategy {

    /**
     * The audio output device history
     */
    val deviceHistory: List<AudioOutputDevice>

    /**
     * The default audio output device for the strategy
     */
    val defaultAudioOutputDevice: AudioOutputDevice

    /**
     * Returns the audio output device to target on audio output device changed
     *
     * @param currentAudioOutputDevice the current audio output device
     * @param isUserChanged true if the current audio output device has been changed by the user
     * @param availableOutputDevices the available output devices
     */
    fun onAudioOutputDeviceChanged(
        currentAudioOutputDevice: AudioOutputDevice?,
        isUserChanged: Boolean,
        availableOutputDevices: List<AudioOutputDevice>
    ): AudioOutputDevice?

    /**
     * Returns the audio output device to target on new audio output device added.
     *
     * @param addedAudioOutputDevice the added audio output device
     * @param currentAudioOutputDevice the current audio output device
     * @param availableOutputDevices the available output devices
     */
    fun onAudioOutputDeviceAdded(
        addedAudioOutputDevice: AudioOutputDevice,
        currentAudioOutputDevice: AudioOutputDevice?,
        availableOutputDevices: List<AudioOutputDevice>
    ): AudioOutputDevice?

    /**
     * Returns the audio output device to target on audio output device removed.
     *
     * @param removedAudioOutputDevice the removed audio output device
     * @param currentAudioOutputDevice the current audio output device
     * @param availableOutputDevices the available output devices
     */
    fun onAudioOutputDeviceRemoved(
        removedAudioOutputDevice: AudioOutputDevice,
        currentAudioOutputDevice: AudioOutputDevice?,
        availableOutputDevices: List<AudioOutputDevice>
    ): AudioOutputDevice?
}
