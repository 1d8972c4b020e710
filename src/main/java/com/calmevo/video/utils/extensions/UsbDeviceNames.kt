package com.calmevo.video.utils.extensions

import android.content.Context
import android.hardware.usb.UsbDevice
import com.calmevo.video_extension_external_camera.info
import com.calmevo.video_utils.ContextRetainer

internal object UsbDeviceNames {
    /**
     * Returns the product name of the device if not blank, otherwise its device name
     */
    fun getDeviceDisplayName(device: UsbDevice?, context: Context = ContextRetainer.context): String? = with (device) {
        // A null device gives null. A blank product name falls back to deviceName, which is
        // dropped if it reads "null" in any case.
        return this?.info(context)?.productName?.takeIf { !it.isBlank() } ?: this?.deviceName?.takeIf { it.lowercase() != "null" }
    }
}
