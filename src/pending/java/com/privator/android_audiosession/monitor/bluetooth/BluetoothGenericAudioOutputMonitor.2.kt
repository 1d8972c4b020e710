package com.privator.android_audiosession.monitor.bluetooth

import android.media.AudioDeviceInfo
import com.privator.android_audiosession.R
import com.privator.android_audiosession.model.AudioOutputDevice
import com.calmevo.video_utils.ContextRetainer
import java.io.InvalidClassException

@Throws(InvalidClassException::class)
internal fun AudioDeviceInfo.toBluetoothAudioOutputDevice(
    bluetoothConnectionStatus: AudioOutputDevice.Bluetooth.BluetoothConnectionStatus = AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.CONNECTED): AudioOutputDevice.Bluetooth {
    if (type != AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        throw InvalidClassException("Only an AudioDeviceInfo of type bluetooth sco can be converted in AudioOutputDevice.Bluetooth")

    // SCO devices can also be sources, and only sinks are valid outputs.
    if (!isSink)
        throw InvalidClassException("Only an AudioDeviceInfo of type bluetooth sco sink can be converted in AudioOutputDevice.Bluetooth")

    val device = AudioOutputDevice.Bluetooth(id.toString())

    device.address = address
    device.bluetoothConnectionStatus = bluetoothConnectionStatus

    // Every device gets the same generic localized label, not its own product name.
    device.name = ContextRetainer.context.resources.getString(R.string.privator_audio_device_type_bluetooth)

    return device
}

@Throws(InvalidClassException::class)
internal fun Array<AudioDeviceInfo>?.toBluetoothAudioOutputDevices(bluetoothConnectionStatus: AudioOutputDevice.Bluetooth.BluetoothConnectionStatus = AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.CONNECTED): List<AudioOutputDevice.Bluetooth> {
    // A null array yields an empty list, but any element that is not a Bluetooth SCO sink throws,
    // so the whole conversion fails.
    return this?.map { it.toBluetoothAudioOutputDevice(bluetoothConnectionStatus) } ?: listOf()
}
