/*
 * Exposes one shared placeholder Bluetooth output, driven by AudioManager device callbacks instead
 * of the headset profile. On each device addition or removal, the callback checks whether any
 * available communication device is a Bluetooth SCO sink. It then flips hasGenericBluetoothDevice,
 * attaching or detaching the shared device only on a change. The flag is read and written under
 * the monitor's own lock, because callbacks run on a dedicated handler thread. start() registers
 * the callback, stop() unregisters it and clears state, and an SCO disconnect clears and
 * re-registers to re-evaluate; helper extensions turn SCO sink AudioDeviceInfo objects into
 * Bluetooth outputs.
 */
package com.privator.android_audiosession.monitor.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.os.Handler
import android.os.HandlerThread

import com.privator.android_audiosession.R
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.model.isBluetooth
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorObserver
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorState
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.utils.AudioManagerUtils
import com.calmevo.video_utils.ContextRetainer
import java.io.InvalidClassException

/**
 * GenericBluetoothAudioOutputMonitor. This monitor tracks a generic Bluetooth SCO device by using the AudioManager.
 *
 * @param applicationContext Context
 */
internal class BluetoothGenericAudioOutputMonitor(applicationContext: Context) : BaseBluetoothAudioOutputMonitor(applicationContext) {

    companion object {
        /**
         * The same instance is used for every attach and detach, so observers can match its
         * removal by the fixed identifier "bluetooth".
         */
        internal val genericBluetoothDevice = AudioOutputDevice.Bluetooth("bluetooth").apply {
            name = ContextRetainer.context.resources.getString(R.string.privator_audio_device_type_bluetooth)
            address = "00.00.00.00.00.00"
            bluetoothConnectionStatus = AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.CONNECTED
        }
    }

    /**
     * True between attaching and detaching the generic device; changed only under the monitor
     * lock.
     */
    private var hasGenericBluetoothDevice = false

    /**
     * Created and started on first use, which is the first callback registration.
     */
    private val devicesHandlerThread: HandlerThread by lazy {
        HandlerThread("devicesHandlerThread").apply { start() }
    }

    @get:SuppressLint("NewApi")
    private val devicesHandler: Handler by lazy {
        Handler(devicesHandlerThread.looper)
    }

    /**
     * Neither callback looks at which devices changed; both re-query the full list of
     * communication devices.
     */
    private val devicesCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
            super.onAudioDevicesAdded(addedDevices)
            if (addedDevices == null) return
            synchronized(this@BluetoothGenericAudioOutputMonitor) {
                if (!hasGenericBluetoothDevice) {
                    // Attaches only on the false-to-true change, so further additions while an SCO
                    // sink exists send no duplicate.
                    AudioManagerUtils.audioManager.availableCommunicationDevices.takeIf { list -> list.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && it.isSink } }?.let {
                        hasGenericBluetoothDevice = true
                        onAudioOutputDeviceAttached(genericBluetoothDevice)
                    }
                }
            }
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
            super.onAudioDevicesRemoved(removedDevices)
            if (removedDevices == null) return
            synchronized(this@BluetoothGenericAudioOutputMonitor) {
                if (hasGenericBluetoothDevice) {
                    // Detaches only once no SCO sink remains among the available communication
                    // devices.
                    AudioManagerUtils.audioManager.availableCommunicationDevices.takeIf { list -> list.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && it.isSink } } ?: run {
                        hasGenericBluetoothDevice = false
                        onAudioOutputDeviceDetached(genericBluetoothDevice)
                    }
                }
            }
        }
    }

    override fun onBluetoothHeadsetBecameActive(bluetoothDevice: BluetoothDevice) {}

    override fun onBluetoothHeadsetConnected(bluetoothDevice: BluetoothDevice) {}

    override fun onBluetoothHeadsetDisconnected(bluetoothDevice: BluetoothDevice) {}

    override fun onBluetoothHeadsetProxyProfileAvailable(bluetoothHeadSet: BluetoothHeadset) {}

    override fun onBluetoothHeadsetProxyProfileDisconnected(bluetoothHeadSet: BluetoothHeadset) {}

    override fun onScoAudioConnected() {}

    override fun onBluetoothHeadsetProxyProfileUnavailable() {}

    override fun onBluetoothTurnedOn() {}

    /**
     * Always resets the flag, but sends a detach only if the session currently lists the generic
     * device, so observers never get a detach for something they did not see.
     */
    private fun clear() = synchronized(this) {
        hasGenericBluetoothDevice = false
        if (AudioCallSession.instance.getAvailableAudioOutputDevices.any { it.identifier == genericBluetoothDevice.identifier }) {
            onAudioOutputDeviceDetached(genericBluetoothDevice)
        }
    }
    
    override fun addObserver(observer: AudioOutputDeviceMonitorObserver<AudioOutputDevice.Bluetooth>) {
        super.addObserver(observer)
        if (state != AudioOutputDeviceMonitorState.RUNNING) return
        if (hasGenericBluetoothDevice) observer.onAudioOutputDeviceAttached(genericBluetoothDevice)
    }

    override fun onScoAudioDisconnected() {
        // Runs when the current output is Bluetooth or there is none (null makes `null != false`
        // true); with a non-Bluetooth current output it is skipped.
        if (AudioCallSession.instance.currentAudioOutputDevice?.let(::isBluetooth) != false) {
            // Unregistering first keeps callbacks from racing with clear(); re-registering makes
            // AudioManager report the current devices again, which re-attaches the device if an
            // SCO sink is still present.
            AudioManagerUtils.audioManager.unregisterAudioDeviceCallback(devicesCallback)
            clear()
            AudioManagerUtils.audioManager.registerAudioDeviceCallback(devicesCallback, devicesHandler)
        }
    }

    override fun onBluetoothTurnedOff() {
        clear()
    }

    override fun start() {
        super.start()
        AudioManagerUtils.audioManager.registerAudioDeviceCallback(devicesCallback, devicesHandler)
    }

    override fun stop() {
        AudioManagerUtils.audioManager.unregisterAudioDeviceCallback(devicesCallback)
        devicesHandlerThread.interrupt()
        // Drops any device callbacks still queued on the handler before state is cleared.
        devicesHandler.removeCallbacksAndMessages(null)
        clear()
        super.stop()
    }
}

/**
 * Accepts only SCO sinks and throws InvalidClassException otherwise; the identifier comes from the
 * platform device id and the name from a string resource.
 */
@Throws(InvalidClassException::class)
internal fun AudioDeviceInfo.toBluetoothAudioOutputDevice(
    bluetoothConnectionStatus: AudioOutputDevice.Bluetooth.BluetoothConnectionStatus = AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.CONNECTED): AudioOutputDevice.Bluetooth {
    if (type != AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        throw InvalidClassException("Only an AudioDeviceInfo of type bluetooth sco can be converted in AudioOutputDevice.Bluetooth")

    if (!isSink)
        throw InvalidClassException("Only an AudioDeviceInfo of type bluetooth sco sink can be converted in AudioOutputDevice.Bluetooth")

    val device = AudioOutputDevice.Bluetooth(id.toString())

    device.address = address
    device.bluetoothConnectionStatus = bluetoothConnectionStatus

    device.name = ContextRetainer.context.resources.getString(R.string.privator_audio_device_type_bluetooth)

    return device
}

@Throws(InvalidClassException::class)
internal fun Array<AudioDeviceInfo>?.toBluetoothAudioOutputDevices(bluetoothConnectionStatus: AudioOutputDevice.Bluetooth.BluetoothConnectionStatus = AudioOutputDevice.Bluetooth.BluetoothConnectionStatus.CONNECTED): List<AudioOutputDevice.Bluetooth> {
    // A null array gives an empty list, and any single non-SCO or non-sink element makes the whole
    // conversion throw.
    return this?.map { it.toBluetoothAudioOutputDevice(bluetoothConnectionStatus) } ?: listOf()
}
