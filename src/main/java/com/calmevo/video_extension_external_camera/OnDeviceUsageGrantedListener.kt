package com.calmevo.video_extension_external_camera

import android.hardware.usb.UsbDevice

/**
 * Callback on devices usage is granted or denied.
 */
interface OnDeviceUsageGrantedListener {
    /**
     * Granted access arrives as UsbData, which should be closed when done.
     */
    fun onDeviceUsageGranted(device: UsbDevice, granted: UsbData)

    fun onDeviceUsageDenied(device: UsbDevice)
}
