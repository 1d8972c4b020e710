/*
 * Tracks USB video class cameras through system broadcasts and turns a granted permission into an
 * open connection. register installs one receiver for attach, detach and this package's own
 * permission action, then reports the cameras already plugged in. requestPermission either opens
 * the device at once when permission is already held, or parks the listener under the device name
 * until the permission broadcast answers. Each opened device is kept under its device name, so a
 * detach can report the disconnect and close the connection, and destroy closes whatever is still
 * open. The lists and maps have no locking and are shared between the receiver callback and the
 * public methods.
 */
package com.calmevo.video_extension_external_camera.internal

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.calmevo.video_extension_external_camera.OnDeviceConnectListener
import com.calmevo.video_extension_external_camera.OnDeviceUsageGrantedListener
import com.calmevo.video_extension_external_camera.UsbConnector
import com.calmevo.video_extension_external_camera.UsbData

/**
 * Watches USB attach/detach broadcasts for video class (UVC) devices and asks the system for the
 * permission to use one; a granted device is opened and handed out as [UsbData].
 */
internal class BaseUsbConnector(context: Context) : UsbConnector {

    /**
     * The application context holds the receiver registration and the PendingIntent, so neither
     * keeps a caller's activity.
     */
    private val context = context.applicationContext
    private val usbManager = this.context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Specific to this package; it is both a filter action and the action of the PendingIntent, so
     * the system's answer comes back to this receiver.
     */
    private val permissionAction = "${this.context.packageName}.USB_PERMISSION"
    private val connectionListeners = mutableListOf<OnDeviceConnectListener>()
    /**
     * Keyed by device name, so a second request for the same device before its answer replaces the
     * first listener.
     */
    private val permissionListeners = mutableMapOf<String, OnDeviceUsageGrantedListener>()
    /**
     * Connections opened by grant, keyed by device name; detach and destroy close them from here.
     */
    private val openDevices = mutableMapOf<String, UsbData>()
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts that carry no device are ignored.
            val device = intent.usbDevice ?: return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> if (device.isUVC()) connectionListeners.toList().forEach { it.onAttach(device) }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    // A pending request for the detached device is dropped, so a late permission
                    // answer finds no listener.
                    permissionListeners.remove(device.deviceName)
                    // Runs for any opened device, video class or not; listeners hear the
                    // disconnect while the connection is still open, and it is closed only
                    // afterwards.
                    openDevices.remove(device.deviceName)?.let { data ->
                        connectionListeners.toList().forEach { it.onDisconnect(device, data) }
                        data.close()
                    }
                    if (device.isUVC()) connectionListeners.toList().forEach { it.onDetach(device) }
                }
                permissionAction -> {
                    // An answer with no waiting listener is dropped, for example after a detach
                    // removed it.
                    val listener = permissionListeners.remove(device.deviceName) ?: return
                    // A missing extra counts as denied.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) grant(device, listener)
                    else listener.onDeviceUsageDenied(device)
                }
            }
        }
    }

    override fun register() {
        // Repeated calls do nothing until unregister.
        if (registered) return
        registered = true
        val filter = IntentFilter(permissionAction).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // Not exported, so other apps can't send to it; the system's USB broadcasts and this
        // package's own PendingIntent still arrive.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Cameras plugged in before registering are reported as attached too.
        usbManager.deviceList.values.filter { it.isUVC() }.forEach { device ->
            connectionListeners.toList().forEach { it.onAttach(device) }
        }
    }

    override fun unregister() {
        if (!registered) return
        // Listeners and open connections are kept, so register can resume; runCatching swallows
        // the failure when the receiver is not registered.
        registered = false
        runCatching { context.unregisterReceiver(receiver) }
    }

    override fun destroy() {
        // The receiver goes first, so no broadcast lands while the collections are cleared.
        unregister()
        connectionListeners.clear()
        permissionListeners.clear()
        // Connections are closed without any onDisconnect call.
        openDevices.values.forEach { it.close() }
        openDevices.clear()
    }

    override fun addConnectionListener(listener: OnDeviceConnectListener) {
        connectionListeners += listener
    }

    override fun removeConnectionListener(listener: OnDeviceConnectListener) {
        connectionListeners -= listener
    }

    override fun requestPermission(device: UsbDevice, listener: OnDeviceUsageGrantedListener) {
        // With permission already held, the device is opened at once and no broadcast is involved.
        if (usbManager.hasPermission(device)) {
            grant(device, listener)
            return
        }
        // Stored before the request, so an immediate answer still finds the listener.
        permissionListeners[device.deviceName] = listener
        // Mutable, since the system adds the device and the answer to the intent.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // Every request sends the same explicit intent with request code 0, so requests are told
        // apart only by the device the system adds as an extra.
        val intent = Intent(permissionAction).setPackage(context.packageName)
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags))
    }

    /**
     * True for any attached video class device, whether or not permission was granted.
     */
    override fun isAttachingUVC(): Boolean = usbManager.deviceList.values.any { it.isUVC() }

    private fun grant(device: UsbDevice, listener: OnDeviceUsageGrantedListener) {
        // A null connection is reported as a denial, and nothing is recorded.
        val connection = usbManager.openDevice(device)
        if (connection == null) {
            listener.onDeviceUsageDenied(device)
            return
        }
        val data = ConnectionUsbData(device, connection)
        openDevices[device.deviceName] = data
        listener.onDeviceUsageGranted(device, data)
    }

    /**
     * From TIRAMISU onwards the typed overload is used; older releases use the untyped one.
     */
    private val Intent.usbDevice: UsbDevice?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        else @Suppress("DEPRECATION") getParcelableExtra(UsbManager.EXTRA_DEVICE)

    /** A video class device, or one whose interfaces include a video interface (class 14). */
    private fun UsbDevice.isUVC(): Boolean = deviceClass == UsbConstants.USB_CLASS_VIDEO ||
        (0 until interfaceCount).any { getInterface(it).interfaceClass == UsbConstants.USB_CLASS_VIDEO }

    /** [UsbData] over an open connection; the device name is /dev/bus/usb/BBB/DDD. */
    private class ConnectionUsbData(private val device: UsbDevice, private val connection: UsbDeviceConnection) : UsbData {
        /**
         * The directory before the last path part; for "/dev/bus/usb/001/002" the parts end in
         * "001", "002", giving a bus of 1.
         */
        override val busNum: Int get() = deviceName.split('/').let { it[it.size - 2].toInt() }
        /**
         * The last path part; "/dev/bus/usb/001/002" gives 2.
         */
        override val devNum: Int get() = deviceName.substringAfterLast('/').toInt()
        override val deviceName: String get() = device.deviceName
        override val fileDescriptor: Int get() = connection.fileDescriptor
        override val productId: Int get() = device.productId
        override val venderId: Int get() = device.vendorId

        override fun close() = connection.close()

        /**
         * The copy shares the same connection, so closing either one closes it for both.
         */
        override fun clone(): UsbData = ConnectionUsbData(device, connection)
    }
}
