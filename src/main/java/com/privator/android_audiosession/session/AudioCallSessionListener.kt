/*
 * Callbacks through which an AudioCallSessionInstance reports output changes. Registry events
 * become the attach, detach and update calls. Router events become the connecting, connected and
 * failure calls.
 */
package com.privator.android_audiosession.session

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.router.RoutingException

/**
 * Listener of the audio call session. Every callback carries the outputs available at that moment.
 */
interface AudioCallSessionListener {

    /**
     * Audio now goes to [connectedAudioOutputDevice]; [userSelected] tells whether the user picked it
     */
    fun onOutputDeviceConnected(
        previousAudioOutputDevice: AudioOutputDevice?,
        connectedAudioOutputDevice: AudioOutputDevice?,
        availableOutputs: List<AudioOutputDevice>,
        userSelected: Boolean
    )

    /**
     * currentAudioOutputDevice is the registry's current item at the time the removal is reported.
     */
    fun onOutputDeviceDetached(
        currentAudioOutputDevice: AudioOutputDevice?,
        detachedAudioOutputDevice: AudioOutputDevice,
        availableOutputs: List<AudioOutputDevice>
    )

    /**
     * Comes from the registry's add events. The session attaches its registry observer before it
     * adds the earpiece and the loudspeaker.
     */
    fun onOutputDeviceAttached(
        currentAudioOutputDevice: AudioOutputDevice?,
        attachedAudioOutputDevice: AudioOutputDevice,
        availableOutputs: List<AudioOutputDevice>
    )

    /**
     * previousAudioOutputDevice is the last device reported connected in this session, not the
     * registry's current item, and it is null until the first connection.
     */
    fun onOutputDeviceConnecting(
        previousAudioOutputDevice: AudioOutputDevice?,
        connectingAudioOutputDevice: AudioOutputDevice?,
        availableOutputs: List<AudioOutputDevice>
    )

    /**
     * Comes from the registry's update events; updates the router reports are not forwarded
     * separately.
     */
    fun onOutputDeviceUpdated(
        currentAudioOutputDevice: AudioOutputDevice?,
        updatedAudioOutputDevice: AudioOutputDevice,
        availableOutputs: List<AudioOutputDevice>
    )

    /**
     * Called when the router fails to connect the device; currentAudioOutputDevice is the
     * registry's current item at that moment.
     */
    fun onOutputDeviceConnectionFailed(
        currentAudioOutputDevice: AudioOutputDevice?,
        connectionFailedAudioOutputDevice: AudioOutputDevice,
        routingException: RoutingException,
        availableOutputs: List<AudioOutputDevice>
    )
}
