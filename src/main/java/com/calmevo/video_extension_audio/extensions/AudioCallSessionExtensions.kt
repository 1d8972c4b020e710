/*
 * Switches a call audio session between loudspeaker and earpiece and forwards its routing events
 * to caller callbacks, keeping shared listener state in top-level variables. startWithDefaults
 * builds a listener that relays every routing event, adds it to audioCallSessionObservers, and
 * starts the session with that collection and a routing strategy for the default device.
 * updateDefaultAudioOutputDevice either routes to the new default at once or registers a one-shot
 * listener that acts on the next attach event. disposeAndRemoveObservers disposes the session and
 * resets all shared state. Because the listener variables are top-level, they are shared by every
 * session instance.
 */
package com.calmevo.video_extension_audio.extensions

import android.os.Build
import com.privator.android_audiosession.extensions.hasEarpiece
import com.privator.android_audiosession.extensions.hasLoudspeaker
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.router.RoutingException
import com.privator.android_audiosession.router.strategy.LastConnectedDeviceRoutingStrategy
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.session.AudioCallSessionInstance
import com.privator.android_audiosession.session.AudioCallSessionListener
import com.privator.android_audiosession.session.AudioCallSessionState
import com.privator.android_audiosession.session.audioCallSessionOptions
import com.calmevo.video_utils.ContextRetainer
import com.calmevo.video_utils.ExecutorsServiceFactory
import com.calmevo.video_utils.FieldProperty
import com.calmevo.video_utils.logging.PriorityLogger
import com.calmevo.video_utils.observer.BaseObserverCollection
import java.lang.reflect.Proxy

// observers notified on the main executor through a dynamic proxy
val audioCallSessionObservers: AudioCallSessionObservers = Proxy.newProxyInstance(
    AudioCallSessionObservers::class.java.classLoader,
    arrayOf(AudioCallSessionObservers::class.java),
    BaseObserverCollection<AudioCallSessionObservers>(ExecutorsServiceFactory.mainExecutorService)
) as AudioCallSessionObservers

/**
 * Set by startWithDefaults to the listener it registers, and reset to null by
 * disposeAndRemoveObservers.
 */
var audioCallSessionDeviceUpdater: AudioCallSessionListener? = null

/**
 * Non-null while a deferred listener from updateDefaultAudioOutputDevice is registered and
 * waiting. That function reads it to allow only one such listener at a time, and the listener sets
 * it back to null when it finishes.
 */
var updateAudioOutputDeviceDefaultListener: AudioCallSessionListener? = null

/**
 * Stores a default device per instance through FieldProperty and reads null until something is
 * written. updateDefaultAudioOutputDevice stores a device here only after it has applied the
 * change or its deferred listener has finished.
 */
var AudioCallSessionInstance.defaultAudioOutputDevice: AudioOutputDevice? by FieldProperty { null }

/**
 * Dispose the audio session with all listeners of [AudioCallSession]
 */
fun AudioCallSessionInstance.disposeAndRemoveObservers() {
    // The session is disposed first, and only then are the observers and shared variables cleared,
    // so a later startWithDefaults or updateDefaultAudioOutputDevice call begins with an empty
    // collection and no pending listener.
    dispose()
    audioCallSessionObservers.clear()
    audioCallSessionDeviceUpdater = null
    updateAudioOutputDeviceDefaultListener = null
    // This resets the property on AudioCallSession.instance, not on the receiver. The two are the
    // same object only when this function is called on that instance.
    AudioCallSession.instance.defaultAudioOutputDevice = null
}

/**
 * Starts the audio session with the given values
 *
 * @param logger PriorityLogger?
 * @param onCurrentDeviceUpdated Function1<[@kotlin.ParameterName] AudioOutputDevice?, Unit>?
 * @param onDeviceConnectionFailed Function2<[@kotlin.ParameterName] AudioOutputDevice, [@kotlin.ParameterName] RoutingException, Unit>?
 * @param onDevicesListUpdated Function1<[@kotlin.ParameterName] List<AudioOutputDevice>, Unit>?
 * @param defaultAudioOutputDevice AudioOutputDevice?
 */
fun AudioCallSessionInstance.startWithDefaults(
    logger: PriorityLogger? = null,
    onCurrentDeviceUpdated: ((audioOutputDevice: AudioOutputDevice?) -> Unit)? = null,
    onDeviceConnectionFailed: ((device: AudioOutputDevice, error: RoutingException) -> Unit)? = null,
    onDevicesListUpdated: ((audioOutputDevices: List<AudioOutputDevice>) -> Unit)? = null,
    defaultAudioOutputDevice: AudioOutputDevice? = AudioOutputDevice.Loudspeaker() // set "loudspeaker" as default audio output device
) {
    // Every event passes its availableOutputs to onDevicesListUpdated. Only a connect event also
    // reports the current device, and only a connection failure also reports the error.
    audioCallSessionDeviceUpdater = object : AudioCallSessionListener {

        override fun onOutputDeviceConnected(
            previousAudioOutputDevice: AudioOutputDevice?,
            connectedAudioOutputDevice: AudioOutputDevice?,
            availableOutputs: List<AudioOutputDevice>,
            userSelected: Boolean
        ) {
            logger?.verbose(16384, message = "onOutputDeviceConnected: oldAudioOutputDevice: $previousAudioOutputDevice, connectedAudioOutputDevice: $connectedAudioOutputDevice, availableOutputs: ${availableOutputs.map { it.name }.joinToString(",")}, userSelecte: $userSelected")
            // connectedAudioOutputDevice may be null, and it is passed on unchanged.
            onCurrentDeviceUpdated?.invoke(connectedAudioOutputDevice)
            onDevicesListUpdated?.invoke(availableOutputs)
        }

        override fun onOutputDeviceDetached(
            currentAudioOutputDevice: AudioOutputDevice?,
            detachedAudioOutputDevice: AudioOutputDevice,
            availableOutputs: List<AudioOutputDevice>
        ) {
            logger?.verbose(16384, message = "onOutputDeviceDetached: currentAudioOutputDevice: $currentAudioOutputDevice, detachedAudioOutputDevice: $detachedAudioOutputDevice, availableOutputs: ${availableOutputs.map { it.name }.joinToString(",")}")
            onDevicesListUpdated?.invoke(availableOutputs)
        }

        override fun onOutputDeviceAttached(
            currentAudioOutputDevice: AudioOutputDevice?,
            attachedAudioOutputDevice: AudioOutputDevice,
            availableOutputs: List<AudioOutputDevice>
        ) {
            logger?.verbose(16384, message = "onOutputDeviceAttached: $currentAudioOutputDevice, attachedAudioOutputDevice: $attachedAudioOutputDevice, availableOutputs: ${availableOutputs.map { it.name }.joinToString(",")}")
            onDevicesListUpdated?.invoke(availableOutputs)
        }

        override fun onOutputDeviceConnecting(
            previousAudioOutputDevice: AudioOutputDevice?,
            connectingAudioOutputDevice: AudioOutputDevice?,
            availableOutputs: List<AudioOutputDevice>
        ) {
            logger?.verbose(16384, message = "onOutputDeviceConnecting: $previousAudioOutputDevice, connectingAudioOutputDevice: $connectingAudioOutputDevice, availableOutputs: ${availableOutputs.map { it.name }.joinToString(",")}")
            onDevicesListUpdated?.invoke(availableOutputs)
        }

        override fun onOutputDeviceUpdated(
            currentAudioOutputDevice: AudioOutputDevice?,
            updatedAudioOutputDevice: AudioOutputDevice,
            availableOutputs: List<AudioOutputDevice>
        ) {
            logger?.verbose(16384, message = "onOutputDeviceUpdated: currentAudioOutputDevice: $currentAudioOutputDevice, updatedAudioOutputDevice: $updatedAudioOutputDevice, availableOutputs: ${availableOutputs.map { it.name }.joinToString(",")}")
            onDevicesListUpdated?.invoke(availableOutputs)
        }

        override fun onOutputDeviceConnectionFailed(
            currentAudioOutputDevice: AudioOutputDevice?,
            connectionFailedAudioOutputDevice: AudioOutputDevice,
            routingException: RoutingException,
            availableOutputs: List<AudioOutputDevice>
        ) {
            logger?.verbose(16384, message = "onOutputDeviceConnecting: $currentAudioOutputDevice, connectionFailedAudioOutputDevice: $connectionFailedAudioOutputDevice, availableOutputs: ${availableOutputs.map { it.name }.joinToString(",")}")
            onDevicesListUpdated?.invoke(availableOutputs)
            // The device list is refreshed before the failure callback runs, so that callback sees
            // an up-to-date list.
            onDeviceConnectionFailed?.invoke(connectionFailedAudioOutputDevice, routingException)
        }
    }

    // The listener is added before start, so it is already in the collection passed as observers
    // when the session begins emitting events.
    audioCallSessionObservers.add(audioCallSessionDeviceUpdater!!)

    start(
        context = ContextRetainer.context,
        options = audioCallSessionOptions {
            setDiscoveryOptions {
                setEarpiece(true)
                setLoudspeaker(true)
                setWiredHeadset(true)
                setBluetoothHeadsetDiscoveryOptions {
                    // Discovery of nearby Bluetooth headsets is enabled only on API level 28 (P)
                    // and above.
                    setDiscoverNearbyHeadsets(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                }
                // This defaultAudioOutputDevice is the parameter, not the extension property. When
                // it is null, no routing strategy is set here.
                defaultAudioOutputDevice?.let { setRoutingStrategy(LastConnectedDeviceRoutingStrategy(it)) }
            }
        },
        observers = audioCallSessionObservers
    )
}

/**
 * Changes the audio device output both now and in the future
 *
 * @param defaultAudioOutputDevice the audio device to set by defatul
 */
fun AudioCallSessionInstance.updateDefaultAudioOutputDevice(defaultAudioOutputDevice: AudioOutputDevice) {
    // Repeating the current default does nothing. For example, asking for Loudspeaker when
    // Loudspeaker is already stored returns here.
    if (this.defaultAudioOutputDevice == defaultAudioOutputDevice) return
    // Only loudspeaker and earpiece can be defaults. Any other device is ignored without error.
    if (defaultAudioOutputDevice !is AudioOutputDevice.Loudspeaker && defaultAudioOutputDevice !is AudioOutputDevice.Earpiece) return
    // The request is dropped when the device has no loudspeaker, as reported by hasLoudspeaker.
    if (defaultAudioOutputDevice is AudioOutputDevice.Loudspeaker && !ContextRetainer.context.hasLoudspeaker()) return
    // Likewise, an earpiece request is dropped when hasEarpiece reports no earpiece.
    if (defaultAudioOutputDevice is AudioOutputDevice.Earpiece && !ContextRetainer.context.hasEarpiece()) return
    // While audio is on a Bluetooth or wired headset, the request is dropped and nothing is
    // stored.
    if (currentAudioOutputDevice is AudioOutputDevice.Bluetooth || currentAudioOutputDevice is AudioOutputDevice.WiredHeadset) return // bluetooth or headset connected, skip

    // The immediate path applies only when a default is stored and audio is currently on it.
    // Example: stored default Loudspeaker, current Loudspeaker, new Earpiece, and only built-in
    // outputs available, so the route switches to Earpiece and Earpiece is stored.
    this.defaultAudioOutputDevice?.let { defaultDevice ->
        if (defaultDevice == currentAudioOutputDevice) {
            // The route changes only when no wired or Bluetooth device is available. The new
            // default is still stored on the next line either way.
            if (getAvailableAudioOutputDevices.none { it is AudioOutputDevice.WiredHeadset || it is AudioOutputDevice.Bluetooth }) {
                changeAudioOutputDevice(defaultAudioOutputDevice)
            }
            this.defaultAudioOutputDevice = defaultAudioOutputDevice
            return
        }
    }

    // Only one deferred listener is registered at a time. Later calls that reach this point return
    // without storing or routing their device, until the pending listener completes or
    // disposeAndRemoveObservers clears this variable.
    if (updateAudioOutputDeviceDefaultListener != null) return

    // One-shot listener for the deferred path, used when no default is stored yet or audio is not
    // on the stored default. Only onOutputDeviceAttached does any work; every other callback is
    // empty.
    updateAudioOutputDeviceDefaultListener = object : AudioCallSessionListener {
        override fun onOutputDeviceConnected(
            previousAudioOutputDevice: AudioOutputDevice?,
            connectedAudioOutputDevice: AudioOutputDevice?,
            availableOutputs: List<AudioOutputDevice>,
            userSelected: Boolean
        ) {
            // do nothing
        }

        override fun onOutputDeviceDetached(
            currentAudioOutputDevice: AudioOutputDevice?,
            detachedAudioOutputDevice: AudioOutputDevice,
            availableOutputs: List<AudioOutputDevice>
        ) {
            // do nothing
        }

        override fun onOutputDeviceAttached(
            currentAudioOutputDevice: AudioOutputDevice?,
            attachedAudioOutputDevice: AudioOutputDevice,
            availableOutputs: List<AudioOutputDevice>
        ) {
            // not running, or bluetooth or headset attached: only store the default device
            if (audioSessionState != AudioCallSessionState.RUNNING || attachedAudioOutputDevice is AudioOutputDevice.Bluetooth || attachedAudioOutputDevice is AudioOutputDevice.WiredHeadset) {
                // When the session is not running, or a headset was attached, the default is
                // stored without rerouting and the listener removes itself.
                this@updateDefaultAudioOutputDevice.defaultAudioOutputDevice = defaultAudioOutputDevice
                audioCallSessionObservers.remove(this)
                updateAudioOutputDeviceDefaultListener = null
                return
            }
            // If a stored default exists and the attached device differs from it, the listener
            // returns without removing itself, so it stays registered for the next attach.
            // Example: stored Loudspeaker, attached Earpiece, so it waits.
            if (AudioCallSession.instance.defaultAudioOutputDevice != null && attachedAudioOutputDevice != AudioCallSession.instance.defaultAudioOutputDevice) return // a different default audio output device has been set in the meantime, skip

            // The route changes only when availableOutputs holds no wired or Bluetooth device.
            if (availableOutputs.none { it is AudioOutputDevice.WiredHeadset || it is AudioOutputDevice.Bluetooth })
                changeAudioOutputDevice(defaultAudioOutputDevice)
            // The completion steps here match the early-exit branch above: store the default,
            // remove this listener, and clear the shared variable so later calls can register a
            // new listener.
            this@updateDefaultAudioOutputDevice.defaultAudioOutputDevice = defaultAudioOutputDevice
            audioCallSessionObservers.remove(this)
            updateAudioOutputDeviceDefaultListener = null
        }

        override fun onOutputDeviceConnecting(
            previousAudioOutputDevice: AudioOutputDevice?,
            connectingAudioOutputDevice: AudioOutputDevice?,
            availableOutputs: List<AudioOutputDevice>
        ) {
            // do nothing
        }

        override fun onOutputDeviceUpdated(
            currentAudioOutputDevice: AudioOutputDevice?,
            updatedAudioOutputDevice: AudioOutputDevice,
            availableOutputs: List<AudioOutputDevice>
        ) {
            // do nothing
        }

        override fun onOutputDeviceConnectionFailed(
            currentAudioOutputDevice: AudioOutputDevice?,
            connectionFailedAudioOutputDevice: AudioOutputDevice,
            routingException: RoutingException,
            availableOutputs: List<AudioOutputDevice>
        ) {
            // do nothing
        }
    }

    // Registration only; nothing happens until the session reports the next attach event.
    audioCallSessionObservers.add(updateAudioOutputDeviceDefaultListener!!)
}
