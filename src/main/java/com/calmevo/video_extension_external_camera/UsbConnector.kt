package com.calmevo.video_extension_external_camera

import android.content.Context
import android.hardware.usb.UsbDevice
import com.calmevo.video_extension_external_camera.internal.BaseUsbConnector

/**
 * [UsbConnector] is a tool detects available [UsbDevice] and requests for application permission.
 */
interface UsbConnector {
    /**
     * Destroys the current [UsbConnector] and releases all resources.
     */
    fun destroy()

    /**
     * Register the [UsbConnector] to receive [UsbDevice] events.
     */
    fun register()

    /**
     * Unregister the [UsbConnector] to stop receiving [UsbDevice] events.
     */
    fun unregister()

    /**
     * Add a [listener] to the [UsbConnector] to receive [UsbDevice] events on attach and detach.
     * @param listener [OnDeviceConnectListener] which receives the events.
     */
    fun addConnectionListener(listener: OnDeviceConnectListener)

    /**
     * Remove a [listener] from the [UsbConnector].
     * @param listener [OnDeviceConnectListener] which receives the events.
     */
    fun removeConnectionListener(listener: OnDeviceConnectListener)

    /**
     * Request the usage permission of a USB [device].
     *
     * Permission is granted or denied through the instance of [OnDeviceUsageGrantedListener].
     * @param device [UsbDevice] to be requested for usage.
     * @param listener [OnDeviceUsageGrantedListener] to be notified after access permission is resolved.
     */
    fun requestPermission(device: UsbDevice, listener: OnDeviceUsageGrantedListener)

    /**
     * Check if is attaching an UVC/External Camera.
     * @return True if is attaching an UVC/External Camera.
     */
    fun isAttachingUVC(): Boolean

    /**
     * Factory for the default connector. Callers use UsbConnector.create(context) and never need
     * the internal implementation class.
     */
    companion object Factory{
        /**
         * A new connector receives no device events until register() is called. Call destroy()
         * when it is no longer needed, to release its resources.
         */
        fun create(context: Context): UsbConnector = BaseUsbConnector(context)
    }
}
