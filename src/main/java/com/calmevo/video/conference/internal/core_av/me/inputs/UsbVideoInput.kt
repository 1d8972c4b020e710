/*
 * USB camera input that starts on a placeholder provider and switches to a real UsbFrameProvider
 * once access is granted. connect asks for the camera runtime permission, then requests USB access
 * on the UI thread and suspends until the permission listener completes the deferred. On grant,
 * the listener applies the device quality, swaps the provider, moves to Idle and arms capture; on
 * denial it sets a permission error. A connection listener disposes the current provider when the
 * device detaches or disconnects.
 */
package com.calmevo.video.conference.internal.core_av.me.inputs

import android.Manifest
import android.hardware.usb.UsbDevice
import androidx.fragment.app.FragmentActivity
import com.calmevo.video.conference.Input
import com.calmevo.video.utils.extensions.UsbDeviceNames
import com.calmevo.video.utils.extensions.awaitEnabled
import com.calmevo.video_core_av.capturer.video.CaptureFrameListener
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality
import com.calmevo.video_core_av.capturer.video.provider.dispose
import com.calmevo.video_extension_external_camera.OnDeviceConnectListener
import com.calmevo.video_extension_external_camera.OnDeviceUsageGrantedListener
import com.calmevo.video_extension_external_camera.UsbConnector
import com.calmevo.video_extension_external_camera.UsbData
import com.calmevo.video_extension_external_camera.capturer.video.provider.UsbFrameProvider
import kotlinx.coroutines.CompletableDeferred

internal class UsbVideoInput(
    override val id: String,
    private var usbConnector: UsbConnector?,
    private val usbDevice: UsbDevice?
) : BaseVideoInput(id, StubUsbFrameProvider()), Input.Video.Camera.Usb {

    /**
     * Falls back to an empty string when the lookup returns null.
     */
    override val name: String
        get() = UsbDeviceNames.getDeviceDisplayName(usbDevice).orEmpty()

    /**
     * Completed by the permission listener and awaited by connect; once completed, later complete
     * calls are ignored.
     */
    private val permissionResult = CompletableDeferred<Boolean>()

    /**
     * Returns false without requesting USB access if the camera permission is refused or either
     * the connector or the device is null.
     */
    suspend fun connect(activity: FragmentActivity): Boolean {
        val granted = activity.awaitEnabled(Manifest.permission.CAMERA)
        if (!granted) return false
        val connector = usbConnector ?: return false
        val device = usbDevice ?: return false
        activity.runOnUiThread { connector.requestPermission(device, permissionListener) }
        return permissionResult.await()
    }

    private val detachListener = object : OnDeviceConnectListener {
        override fun onAttach(device: UsbDevice) = Unit
        // Disposes whichever provider is current at that moment: the stub before a grant, the USB
        // provider after.
        override fun onDetach(device: UsbDevice) = frameProvider.dispose()
        // A disconnect is handled the same way as a detach.
        override fun onDisconnect(device: UsbDevice, usbData: UsbData) = onDetach(device)
    }

    private val permissionListener = object : OnDeviceUsageGrantedListener {
        override fun onDeviceUsageGranted(device: UsbDevice, usbData: UsbData) {
            val usbProvider = UsbFrameProvider.get(usbData)
            usbProvider.syncStateWithProvider(mutableState, enabledState)
            val usbQuality = usbProvider.frameQuality.toVideoQuality()
            // Runs before the swap, so the device quality is written to the stub provider while
            // currentQuality is updated to match.
            setQuality(usbQuality.definition, usbQuality.fps)
            // Swapped in before startCapture, so the capturer's video block reads the USB
            // provider.
            frameProvider = usbProvider
            mutableState.value = Input.State.Idle
            startCapture()
            // Completed last, so connect returns true only after capture has been armed.
            permissionResult.complete(true)
        }
        override fun onDeviceUsageDenied(device: UsbDevice) {
            permissionResult.complete(false)
            // The deferred is completed first, then the state becomes a permission error.
            mutableState.value = Input.State.Closed.Error.Permission
        }
    }

    init {
        // Registers detach handling as soon as the input exists, before any permission is granted.
        usbConnector?.addConnectionListener(detachListener)
    }

    // Placeholder provider used until access to the USB device is granted
    class StubUsbFrameProvider: UsbFrameProvider {
        override var frameQuality: FrameQuality = FrameQuality()
        override val supportedFrameQualities: List<FrameQuality> = emptyList()
        /**
         * Returns its current quality whatever is asked for, because there is no device to query.
         */
        override fun getNearestCaptureQualitySupported(desiredFrameQuality: FrameQuality): FrameQuality = frameQuality
        /**
         * Produces no frames.
         */
        override fun captureFrame(onCaptureFrameListener: CaptureFrameListener) = Unit
    }
}
