/*
 * Implements AudioOutputDeviceRegistrySortStrategy by sorting the given list in place with one
 * comparator, descending type priority and then ascending name, after logging the list.
 */
package com.privator.android_audiosession.registry

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.session.AudioCallSession

/**
 * Sorts the audio output devices by priority (bluetooth, wired headset, loudspeaker, earpiece, others), then by name
 */
class ExternalOutputFirstAudioOutputDeviceRegistrySortStrategy : AudioOutputDeviceRegistrySortStrategy {

    private fun getPriority(audioOutputDevice: AudioOutputDevice) = when (audioOutputDevice) {
        is AudioOutputDevice.Bluetooth -> 4
        is AudioOutputDevice.WiredHeadset -> 3
        is AudioOutputDevice.Loudspeaker -> 2
        is AudioOutputDevice.Earpiece -> 1
        else -> 0
    }

    override fun sort(items: MutableList<AudioOutputDevice>) {
        AudioCallSession.instance.logger?.debug(2, message = "ExternalOutputFirstAudioOutputDeviceRegistrySortStrategy.sort | sorting items $items...")
        // For example, a Loudspeaker and Bluetooth devices named "B" and "A" end up as A, B,
        // Loudspeaker; sortWith is stable, so equal entries keep their order.
        items.sortWith(compareByDescending<AudioOutputDevice> { getPriority(it) }.thenBy { it.name })
    }

    companion object {
        /**
         * These hold the same values that getPriority returns, but getPriority uses literals, so
         * changing a constant does not change the order.
         */
        const val priority0 = 0
        const val priority1 = 1
        const val priority2 = 2
        const val priority3 = 3
        const val priority4 = 4
    }
}
