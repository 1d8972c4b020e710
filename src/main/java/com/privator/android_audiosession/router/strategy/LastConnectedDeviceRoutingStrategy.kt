package com.privator.android_audiosession.router.strategy

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.session.AudioCallSession

/**
 * Last connected device routing strategy.
 *
 * Audio output device target mechanism entirely relies on this strategy. All the rules applied to manage
 * the audio output devices are strictly depending on the [LastConnectedDeviceRoutingStrategy]. The routing strategy
 * is in charge of active device change, register add, remove events and user requested changes to suggest the device
 * to target.
 *
 * Whenever any events occurs they are routed to the specific routing strategy methods and based on current active device,
 * device history and input device the new audio output device is suggested.
 *
 * @property defaultAudioOutputDevice the default audio output device.
 */
internal class LastConnectedDeviceRoutingStrategy(override val defaultAudioOutputDevice: AudioOutputDevice, override val deviceHistory: MutableList<AudioOutputDevice> = mutableListOf()) : RoutingStrategy {

    private var currentAudioOutputDevice: AudioOutputDevice? = null

    /**
     * Kept from the last change event and read when the next device is added, so a user choice of
     * None survives later additions.
     */
    private var isUserChanged: Boolean = false

    private fun addOutputDeviceToHistory(audioOutputDevice: AudioOutputDevice?) {
        // Only consecutive repeats are skipped, so a device can appear more than once in the
        // history (e.g. A, B, A). A null device is never recorded.
        audioOutputDevice?.let { if (deviceHistory.lastOrNull() != it) deviceHistory.add(it) }
    }

    /**
     * The default audio output device set is none and the device history contains just a None device
     */
    private fun isNoneDefaultAndCurrentDevice(): Boolean {
        return deviceHistory.size == 1 && deviceHistory.firstOrNull() is AudioOutputDevice.None && defaultAudioOutputDevice is AudioOutputDevice.None
    }

    /**
     * Whether the device is a wired headset or a bluetooth device
     */
    private fun isPrivacyDevice(audioOutputDevice: AudioOutputDevice?) = when (audioOutputDevice) {
        is AudioOutputDevice.WiredHeadset,
        is AudioOutputDevice.Bluetooth -> true
        else -> false
    }

    /**
     * Whether the default audio output device should be targeted on a new audio output device added.
     */
    private fun shouldTargetDefaultDevice(): Boolean {
        // History-wide check compares by device class, not equality. An empty history, or an
        // all-None history with a non-None default, always targets the default. Otherwise the
        // default is targeted only while no Bluetooth, wired headset or default-class device was
        // ever recorded.
        return if (deviceHistory.isNotEmpty() && (deviceHistory.any { it !is AudioOutputDevice.None } || defaultAudioOutputDevice is AudioOutputDevice.None)) {
            deviceHistory.none {
                it is AudioOutputDevice.Bluetooth ||
                        it is AudioOutputDevice.WiredHeadset ||
                        it::class.java == defaultAudioOutputDevice::class.java
            }
        } else {
            true
        }
    }

    override fun onAudioOutputDeviceChanged(
        currentAudioOutputDevice: AudioOutputDevice?,
        isUserChanged: Boolean,
        availableOutputDevices: List<AudioOutputDevice>
    ): AudioOutputDevice? {
        // Only records state and history. Returning null means no change of target is suggested.
        this.currentAudioOutputDevice = currentAudioOutputDevice
        this.isUserChanged = isUserChanged
        addOutputDeviceToHistory(currentAudioOutputDevice)
        return null
    }

    override fun onAudioOutputDeviceAdded(
        addedAudioOutputDevice: AudioOutputDevice,
        currentAudioOutputDevice: AudioOutputDevice?,
        availableOutputDevices: List<AudioOutputDevice>
    ): AudioOutputDevice? {

        // The audio output device to target on the audio output device added
        val audioOutputDevice = when {
            // Force none when the user selected none or when both the device history and the default device are none
            (isUserChanged && currentAudioOutputDevice is AudioOutputDevice.None) || isNoneDefaultAndCurrentDevice() -> AudioOutputDevice.None()

            // Target the added wired headset
            addedAudioOutputDevice is AudioOutputDevice.WiredHeadset -> addedAudioOutputDevice

            // Target bluetooth
            addedAudioOutputDevice is AudioOutputDevice.Bluetooth -> {
                // The "cannot connect" and AVAILABLE checks must stay before the connected check.
                // A null connection status falls to null here and is resolved by the fallback at
                // the return.
                when {
                    // In case the added bluetooth device cannot be connected or is just available don't change the target audio output device
                    addedAudioOutputDevice.bluetoothConnectionStatus?.canBeConnected() == false ||
                            addedAudioOutputDevice.bluetoothConnectionStatus == AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.AVAILABLE -> currentAudioOutputDevice

                    // Target the added bluetooth device on connected or playing state
                    addedAudioOutputDevice.bluetoothConnectionStatus?.isConnectedOrPlaying() == true -> addedAudioOutputDevice

                    else -> null
                }
            }

            // Target default device
            shouldTargetDefaultDevice() -> availableOutputDevices.firstOrNull { it::class.java == defaultAudioOutputDevice::class.java }

            else -> null
        }

        // The target is recorded before the fallback below, so a fallback-chosen device is not
        // added to the history here.
        addOutputDeviceToHistory(audioOutputDevice)

        AudioCallSession.instance.logger?.debug(2, message = "LastConnectedDeviceRoutingStrategy.onAudioOutputDeviceAdded | added device: ${addedAudioOutputDevice.identifier}, target device: ${audioOutputDevice?.identifier ?: addedAudioOutputDevice.identifier}")

        // With no target, the current device is kept if the default was ever recorded (by
        // equality), otherwise the added device is taken. The result is never null.
        return audioOutputDevice ?: when {
            deviceHistory.contains(defaultAudioOutputDevice) -> null
            else -> addedAudioOutputDevice
        } ?: currentAudioOutputDevice ?: AudioOutputDevice.None()
    }

    override fun onAudioOutputDeviceRemoved(
        removedAudioOutputDevice: AudioOutputDevice,
        currentAudioOutputDevice: AudioOutputDevice?,
        availableOutputDevices: List<AudioOutputDevice>
    ): AudioOutputDevice? {
        // The next audio output device if bluetooth or wired headset audio device removed and the current audio output device is a bluetooth or wired headset audio output device
        val privacyAudioOutputDevice: AudioOutputDevice? = when {
            isPrivacyDevice(removedAudioOutputDevice) && isPrivacyDevice(currentAudioOutputDevice) -> {
                // The removed device is matched by identifier and must still be listed as
                // available.
                val predicate: (AudioOutputDevice) -> Boolean = { it.identifier != removedAudioOutputDevice.identifier && availableOutputDevices.contains(it) && isPrivacyDevice(it) }
                // Most recently used available bluetooth or wired headset audio output device
                deviceHistory.lastOrNull(predicate) ?:
                // Target the first available Bluetooth or WiredHeadset device as backup option
                availableOutputDevices.firstOrNull(predicate)
            }
            else -> null
        }

        // Never null: the chain ends in None when nothing is available.
        val nextAudioOutputDevice: AudioOutputDevice = privacyAudioOutputDevice ?:
        // Most recently used audio output device still available
        deviceHistory.asReversed().firstOrNull { it != removedAudioOutputDevice && availableOutputDevices.contains(it) } ?:
        // Target the first available
        availableOutputDevices.firstOrNull() ?:
        // Target none
        AudioOutputDevice.None()

        // Logs only the Bluetooth/wired choice, so it prints null when the general fallback was
        // used.
        AudioCallSession.instance.logger?.debug(2, message = "LastConnectedDeviceRoutingStrategy.onAudioOutputDeviceRemoved | removed device: ${removedAudioOutputDevice.name}, target device: ${privacyAudioOutputDevice?.name}")

        return nextAudioOutputDevice
    }
}
