/*
 * Exercises UsbConnector and the USB capturer with devices built from Robolectric's USB classes. A
 * device is put in the shadow UsbManager and reported by register() or an attach broadcast. A
 * broadcast to the app's permission action then grants it, and its UsbData feeds a capturer whose
 * track must deliver frames. Every connector callback goes to one Events recorder, which the tests
 * await by callback name. For the whole class a shadow UsbDeviceConnection answers descriptor and
 * string requests, so names can be read once permission exists.
 */
package com.calmevo.video_extension_external_camera

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.calmevo.video_core_av.Events
import com.calmevo.video_core_av.capturer.capturer
import com.calmevo.video_core_av.eventually
import com.calmevo.video_extension_external_camera.capturer.isUsb
import com.calmevo.video_extension_external_camera.capturer.usbCamera
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.util.concurrent.atomic.AtomicInteger

/** A UVC camera plugged in through Robolectric's USB shadows, found, allowed and captured from (the device is the UVCCamera stand-in). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbCameraTest.DescriptorAnsweringConnection::class])
class UsbCameraTest {

    private val app = RuntimeEnvironment.getApplication()
    private val usbManager = app.getSystemService(UsbManager::class.java)!!
    private val events = Events()
    /**
     * Built with each test instance, with its listener recording into events; tearDown destroys
     * it.
     */
    private val connector = UsbConnector.create(app).apply {
        addConnectionListener(events.observer<OnDeviceConnectListener>())
    }

    @After
    fun tearDown() = connector.destroy()

    companion object {
        /** A device that gives no serial number of its own. */
        private val noSerial = object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?): String? = null
        }

        /** A device of the miscellaneous class whose second interface is a video one, as webcams are. */
        fun device(name: String, vendorId: Int = 0x046d, manufacturer: String? = "Acme", product: String? = "Acme Cam"): UsbDevice {
            val configuration = UsbConfiguration(1, "default", 0x80, 250).apply {
                setInterfaces(arrayOf(UsbInterface(0, 0, "audio", 1, 1, 0), UsbInterface(1, 0, "video", 14, 1, 0)))
            }
            // Only the path, vendor id, manufacturer and product change between calls; the bus and
            // device numbers in the path become UsbData's busNum and devNum.
            return UsbDevice.Builder(name, vendorId, 0x0825, 0xef, 2, 1, manufacturer, product, "1.00", arrayOf(configuration), null,
                false, false, false, false, true).build(noSerial)
        }
    }

    /** What the system sends back to the permission request once the user has answered. */
    private fun answerPermission(device: UsbDevice, granted: Boolean) {
        // Permission is recorded in the shadow before the broadcast, so code reacting to the grant
        // finds it; a refusal leaves the shadow unchanged.
        if (granted) shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        // The action is the package name plus ".USB_PERMISSION", and the intent is limited to this
        // package, so it must match the action the connector's permission receiver is registered
        // for.
        app.sendBroadcast(Intent("${app.packageName}.USB_PERMISSION").setPackage(app.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }

    private fun grantedUsbData(device: UsbDevice): UsbData {
        connector.requestPermission(device, events.observer<OnDeviceUsageGrantedListener>())
        answerPermission(device, granted = true)
        // The granted callback's first argument is the device, the second its UsbData.
        val (grantedDevice, data) = events.await("onDeviceUsageGranted")
        assertSame(device, grantedDevice)
        return data as UsbData
    }

    @Test
    fun attachedCameraIsFoundAllowedAndCapturedFrom() {
        val camera = device("/dev/bus/usb/001/004")
        // false: the device is present without permission; register() then reports it through
        // onAttach.
        shadowOf(usbManager).addOrUpdateUsbDevice(camera, false)
        connector.register()
        assertSame(camera, events.await("onAttach")[0])
        assertTrue(connector.isAttachingUVC())

        val data = grantedUsbData(camera)
        // From "/dev/bus/usb/001/004": bus 1, device 4.
        assertEquals(1 to 4, data.busNum to data.devNum)
        assertEquals(0x046d, data.venderId)

        val capturer = capturer { video = usbCamera(data) }
        assertTrue(capturer.video.isUsb())
        capturer.start()
        val frames = AtomicInteger()
        capturer.stream.mediaStream!!.videoTracks.single().addSink { frame ->
            // No sizes described by the device: its default preview size.
            if (frame.rotatedWidth == 640 && frame.rotatedHeight == 480) frames.incrementAndGet()
        }
        // Polls until at least two 640x480 frames have reached the sink; frames of any other size
        // are not counted.
        eventually("two frames from the USB camera") { frames.get() >= 2 }
        capturer.destroy()
    }

    @Test
    fun cameraPluggedInLaterIsAttachedAndDetached() {
        connector.register()
        val camera = device("/dev/bus/usb/002/007")
        shadowOf(usbManager).addOrUpdateUsbDevice(camera, false)
        // The connector is registered before the device appears, so only this broadcast makes the
        // device known to it.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera))
        assertSame(camera, events.await("onAttach")[0])
        val data = grantedUsbData(camera)

        shadowOf(usbManager).removeUsbDevice(camera)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera))
        // onDisconnect's second argument is the very UsbData object granted earlier.
        assertSame(data, events.await("onDisconnect")[1])
        assertSame(camera, events.await("onDetach")[0])
        assertTrue(!connector.isAttachingUVC())
    }

    @Test
    fun refusedPermissionIsReported() {
        val camera = device("/dev/bus/usb/001/005")
        shadowOf(usbManager).addOrUpdateUsbDevice(camera, false)
        // Permission is requested before register(), yet the refusal broadcast sent afterwards
        // still reaches the listener as onDeviceUsageDenied.
        connector.requestPermission(camera, events.observer<OnDeviceUsageGrantedListener>())
        connector.register()
        answerPermission(camera, granted = false)
        assertSame(camera, events.await("onDeviceUsageDenied")[0])
    }

    @Test
    fun namesComeFromTheDeviceItsDescriptorsOrItsVendor() {
        val named = device("/dev/bus/usb/001/006")
        assertEquals("Acme" to "Acme Cam", named.info(app).let { it.manufacturer to it.productName })

        // Without permission to read its descriptors, an unnamed camera is named by its vendor and product ids.
        val unnamed = device("/dev/bus/usb/001/008", manufacturer = null, product = null)
        shadowOf(usbManager).addOrUpdateUsbDevice(unnamed, false)
        // Named from the vendor and product ids; the product part is the id 0x0825 written as four
        // hex digits.
        assertEquals("Logitech" to "0825", unnamed.info(app).let { it.manufacturer to it.productName })

        // With permission, its string descriptors are read in the language it lists (US English).
        shadowOf(usbManager).addOrUpdateUsbDevice(unnamed, true)
        val info = unnamed.info(app)
        assertEquals(listOf("Maker", "Webcam", "SN42", "1.00", "1.10"), listOf(info.manufacturer, info.productName, info.serial, info.usb_version, info.version))
    }

    /** A device that answers its device descriptor and its strings, the strings in US English only. */
    @Implements(UsbDeviceConnection::class)
    class DescriptorAnsweringConnection : ShadowUsbDeviceConnection() {
        /**
         * String descriptors by index, given only for the US English language id.
         */
        private val strings = mapOf(1 to "Maker", 2 to "Webcam", 3 to "SN42")

        @Implementation
        fun getRawDescriptors(): ByteArray = byteArrayOf(18, 1, 0x00, 0x02, 0xef.toByte(), 2, 1, 64, 0x6d, 0x04, 0x25, 0x08, 0x10, 0x01, 1, 2, 3, 1)

        @Implementation
        fun getSerial(): String? = null

        @Implementation
        override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray, length: Int, timeout: Int): Int {
            // Only the one string request this shadow supports is answered; any other control
            // transfer returns -1, as a failed transfer does.
            if (requestType != 0x80 || request != 0x06 || value shr 8 != 0x03) return -1
            // The low byte of value picks the string. Index 0 answers the language list; any other
            // index is looked up only when the language id in index is 0x0409, so another language
            // or an unknown index returns -1.
            val reply = when (val i = value and 0xff) {
                0 -> byteArrayOf(0x09, 0x04)
                else -> if (index == 0x0409) strings[i]?.toByteArray(Charsets.UTF_16LE) else null
            } ?: return -1
            // Each reply is framed as a string descriptor: a length byte that counts the two
            // header bytes, then type 0x03, then the text. "Maker" is 10 bytes of UTF-16LE, so the
            // length byte and the return value are both 12.
            buffer[0] = (reply.size + 2).toByte()
            buffer[1] = 0x03
            reply.copyInto(buffer, 2)
            return reply.size + 2
        }
    }
}
