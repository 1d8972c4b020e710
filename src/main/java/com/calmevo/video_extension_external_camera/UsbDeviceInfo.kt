/*
 * Mutable holder of one USB device's descriptive strings; any field may stay null.
 */
package com.calmevo.video_extension_external_camera

data class UsbDeviceInfo(var usb_version: String? = null, var manufacturer: String? = null, var productName: String? = null, var version: String? = null, var serial: String? = null)
