package com.privator.android_audiosession.monitor.bluetooth.receiver

import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.BluetoothHeadsetProfileProviderRequestListener

/**
 * Requests the Bluetooth headset profile proxy and hands it to the listener
 *
 * @param applicationContext the application context
 * @param listener told when the proxy is available, lost or cannot be had
 */
class BluetoothHeadsetProfileProvider(
    private val applicationContext: Context,
    private val listener: BluetoothHeadsetProfileProviderRequestListener
) : BluetoothProfile.ServiceListener {

    private var bluetoothHeadset: BluetoothHeadset? = null

    private val bluetoothAdapter
        get() = (applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * The proxy arrives later through onBluetoothHeadsetProfileAvailable. Without an adapter, or
     * when the request is refused, the listener is told at once that it is unavailable.
     */
    fun getHeadsetProfileProxy() {
        if (bluetoothAdapter?.getProfileProxy(applicationContext, this, BluetoothProfile.HEADSET) != true)
            listener.onBluetoothHeadsetProfileUnavailable()
    }

    fun disposeHeadsetProfileProxy() {
        bluetoothHeadset?.let { bluetoothAdapter?.closeProfileProxy(BluetoothProfile.HEADSET, it) }
        bluetoothHeadset = null
    }

    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
        if (profile != BluetoothProfile.HEADSET) return
        bluetoothHeadset = proxy as BluetoothHeadset
        listener.onBluetoothHeadsetProfileAvailable(proxy)
    }

    override fun onServiceDisconnected(profile: Int) {
        if (profile != BluetoothProfile.HEADSET) return
        val headset = bluetoothHeadset ?: return
        bluetoothHeadset = null
        listener.onBluetoothHeadsetProfileDisconnected(headset)
    }
}
