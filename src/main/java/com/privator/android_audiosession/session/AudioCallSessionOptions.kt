package com.privator.android_audiosession.session

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.router.strategy.LastConnectedDeviceRoutingStrategy
import com.privator.android_audiosession.router.strategy.RoutingStrategy

/**
 * Builds the options of an audio call session
 */
fun audioCallSessionOptions(block: AudioCallSessionOptions.Builder.() -> Unit): AudioCallSessionOptions =
    AudioCallSessionOptions.Builder().apply(block).build()

/**
 * Options of an audio call session
 *
 * @property discoveryOptions which outputs the session looks for, and how it routes between them
 */
class AudioCallSessionOptions internal constructor(val discoveryOptions: DiscoveryOptions) {

    class Builder {
        private var discoveryOptions = DiscoveryOptions.Builder().build()

        fun setDiscoveryOptions(block: DiscoveryOptions.Builder.() -> Unit) {
            discoveryOptions = DiscoveryOptions.Builder().apply(block).build()
        }

        fun build() = AudioCallSessionOptions(discoveryOptions)
    }
}

/**
 * Which outputs are discovered. Bluetooth headsets are looked for only when
 * [bluetoothHeadsetDiscoveryOptions] is set.
 */
class DiscoveryOptions internal constructor(
    val earpiece: Boolean,
    val loudspeaker: Boolean,
    val wiredHeadset: Boolean,
    val bluetoothHeadsetDiscoveryOptions: BluetoothHeadsetDiscoveryOptions?,
    internal val routingStrategy: RoutingStrategy
) {

    class Builder {
        private var earpiece = false
        private var loudspeaker = false
        private var wiredHeadset = false
        private var bluetoothHeadsetDiscoveryOptions: BluetoothHeadsetDiscoveryOptions? = null
        private var routingStrategy: RoutingStrategy = LastConnectedDeviceRoutingStrategy(AudioOutputDevice.None())

        fun setEarpiece(earpiece: Boolean) { this.earpiece = earpiece }

        fun setLoudspeaker(loudspeaker: Boolean) { this.loudspeaker = loudspeaker }

        fun setWiredHeadset(wiredHeadset: Boolean) { this.wiredHeadset = wiredHeadset }

        fun setBluetoothHeadsetDiscoveryOptions(block: BluetoothHeadsetDiscoveryOptions.Builder.() -> Unit) {
            bluetoothHeadsetDiscoveryOptions = BluetoothHeadsetDiscoveryOptions.Builder().apply(block).build()
        }

        internal fun setRoutingStrategy(routingStrategy: RoutingStrategy) { this.routingStrategy = routingStrategy }

        fun build() = DiscoveryOptions(earpiece, loudspeaker, wiredHeadset, bluetoothHeadsetDiscoveryOptions, routingStrategy)
    }
}

/**
 * Bluetooth headset discovery
 *
 * @property discoverNearbyHeadsets whether paired headsets that are in reach but not connected are looked for
 */
class BluetoothHeadsetDiscoveryOptions internal constructor(val discoverNearbyHeadsets: Boolean) {

    class Builder {
        private var discoverNearbyHeadsets = false

        fun setDiscoverNearbyHeadsets(discoverNearbyHeadsets: Boolean) { this.discoverNearbyHeadsets = discoverNearbyHeadsets }

        fun build() = BluetoothHeadsetDiscoveryOptions(discoverNearbyHeadsets)
    }
}
