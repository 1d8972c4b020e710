package com.calmevo.video_extension_external_camera

import android.hardware.usb.UsbDevice

/**
 * Callback on devices are attached or detached.
 */
interface OnDeviceConnectListener {
    /**
     * Callback on [device] is attached.
     * @param device [UsbDevice] which contains the device related info.
     */
    fun onAttach(device: UsbDevice)

    /**
     * Callback on [device] is disconnected.
     * @param device [UsbDevice] which contains the device related info.
     * @param data [UsbData] which contains the usb access parameters.
     */
    fun onDisconnect(device: UsbDevice, data: UsbData)

    /**
     * Callback on [device] is detached.
     * @param device [UsbDevice] which contains the device related info.
     */
    fun onDetach(device: UsbDevice)
}
