package com.privator.android_audiosession.model

/**
 * An audio output the call audio can be routed to. Two devices are equal when they are of the same
 * kind and have the same identifier, whatever their name or status.
 *
 * @property identifier the identifier of the device
 */
sealed class AudioOutputDevice(val identifier: String) {

    /**
     * The name shown for the device
     */
    var name: String? = null

    /**
     * No output
     */
    class None : AudioOutputDevice("none") {
        init { name = "None" }
    }

    /**
     * The built-in loudspeaker
     */
    class Loudspeaker : AudioOutputDevice("loudspeaker") {
        init { name = "Loudspeaker" }
    }

    /**
     * The built-in earpiece
     */
    class Earpiece : AudioOutputDevice("earpiece") {
        init { name = "Earpiece" }
    }

    /**
     * A wired headset
     */
    class WiredHeadset : AudioOutputDevice("wired_headset") {
        init { name = "Wired headset" }
    }

    /**
     * A Bluetooth headset
     *
     * @param address the identifier of the device, its hardware address
     */
    class Bluetooth(address: String) : AudioOutputDevice(address) {

        var address: String = address

        var bluetoothConnectionStatus: BluetoothConnectionStatus? = null

        var batteryLevel: Int? = null

        /**
         * Whether [other] differs from this device in name, address, status or battery level
         */
        fun hasChanged(other: Bluetooth): Boolean =
            name != other.name || address != other.address ||
                bluetoothConnectionStatus != other.bluetoothConnectionStatus || batteryLevel != other.batteryLevel

        /**
         * A copy of this device with the given status
         */
        fun cloneAudioOutputDevice(bluetoothConnectionStatus: BluetoothConnectionStatus): Bluetooth =
            Bluetooth(identifier).also {
                it.name = name
                it.address = address
                it.batteryLevel = batteryLevel
                it.bluetoothConnectionStatus = bluetoothConnectionStatus
            }

        /**
         * The connection status of a Bluetooth headset
         */
        enum class BluetoothConnectionStatus {
            PLAYING_AUDIO,
            ACTIVE,
            CONNECTED,
            AVAILABLE,
            DISCONNECTED,
            CONNECTING,
            ACTIVATING,
            CONNECTING_AUDIO,
            DEACTIVATING,
            FAILED;

            /**
             * A disconnected or failed headset cannot be connected
             */
            fun canBeConnected(): Boolean = this != DISCONNECTED && this != FAILED

            fun isConnectedOrPlaying(): Boolean = this == CONNECTED || this == ACTIVE || this == PLAYING_AUDIO
        }
    }

    override fun equals(other: Any?): Boolean =
        other is AudioOutputDevice && other::class == this::class && other.identifier == identifier

    override fun hashCode(): Int = 31 * this::class.hashCode() + identifier.hashCode()
}

/**
 * Whether the device is a Bluetooth headset
 */
fun isBluetooth(audioOutputDevice: AudioOutputDevice): Boolean = audioOutputDevice is AudioOutputDevice.Bluetooth
