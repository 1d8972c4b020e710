/*
 * Checks which output device LastConnectedDeviceRoutingStrategy returns when a device is removed
 * or added, or when the device is changed beforehand. Each test builds a strategy with the
 * loudspeaker as its first argument, plus a device list in two of the tests. It passes the changed
 * device, the device in use and the devices still available, and compares the returned device with
 * the expected one.
 */
package com.privator.android_audiosession.router.strategy

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice.Bluetooth.BluetoothConnectionStatus
import org.junit.Assert.assertEquals
import org.junit.Test

class LastConnectedDeviceRoutingStrategyTest {

    private val loudspeaker = AudioOutputDevice.Loudspeaker()
    private val earpiece = AudioOutputDevice.Earpiece()
    private val headset = AudioOutputDevice.WiredHeadset()

    /**
     * Bluetooth devices differ only by address and connection status, which the tests set per
     * case.
     */
    private fun bluetooth(address: String, status: BluetoothConnectionStatus) =
        AudioOutputDevice.Bluetooth(address).apply { bluetoothConnectionStatus = status }

    @Test
    fun removingTheCurrentPrivacyDeviceGoesBackToTheLastUsedPrivacyDevice() {
        val phones = bluetooth("00:11", BluetoothConnectionStatus.CONNECTED)
        val strategy = LastConnectedDeviceRoutingStrategy(loudspeaker, mutableListOf(loudspeaker, phones, earpiece, headset))
        // Removing the wired headset while it is in use is expected to give the Bluetooth phones,
        // even though the earpiece sits between them in the list.
        assertEquals(phones, strategy.onAudioOutputDeviceRemoved(headset, headset, listOf(phones, loudspeaker, earpiece)))
        // With the phones gone as well and the earpiece in use, the earpiece is kept.
        assertEquals(earpiece, strategy.onAudioOutputDeviceRemoved(phones, earpiece, listOf(loudspeaker, earpiece)))
    }

    @Test
    fun anAddedBluetoothHeadsetIsTargetedOnlyWhenConnected() {
        val strategy = LastConnectedDeviceRoutingStrategy(loudspeaker, mutableListOf(loudspeaker))
        val nearby = bluetooth("00:22", BluetoothConnectionStatus.AVAILABLE)
        val connected = bluetooth("00:33", BluetoothConnectionStatus.CONNECTED)
        // A Bluetooth device that is only AVAILABLE leaves the loudspeaker as the target, while
        // the next check expects a CONNECTED one to be taken.
        assertEquals(loudspeaker, strategy.onAudioOutputDeviceAdded(nearby, loudspeaker, listOf(nearby, loudspeaker)))
        assertEquals(connected, strategy.onAudioOutputDeviceAdded(connected, loudspeaker, listOf(connected, loudspeaker)))
    }

    @Test
    fun aUserChoiceOfNoneSurvivesAnAddedDevice() {
        val strategy = LastConnectedDeviceRoutingStrategy(loudspeaker)
        // Choosing None first, with the flag set, is what the following assertion expects an added
        // wired headset not to override.
        strategy.onAudioOutputDeviceChanged(AudioOutputDevice.None(), true, listOf(loudspeaker))
        assertEquals(AudioOutputDevice.None(), strategy.onAudioOutputDeviceAdded(headset, AudioOutputDevice.None(), listOf(headset, loudspeaker)))
    }
}
