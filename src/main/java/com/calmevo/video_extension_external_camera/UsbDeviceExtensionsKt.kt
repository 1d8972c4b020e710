/*
 * Builds a UsbDeviceInfo for a USB device in three stages: first from the UsbDevice properties,
 * then, if permission is held, from the raw device descriptor and string descriptors read over an
 * opened connection, and last from hex ids. getString fetches one string descriptor, trying each
 * language the device reports.
 */
package com.calmevo.video_extension_external_camera

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import com.calmevo.video_extension_external_camera.internal.USBVendorId
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * Returns the string descriptor at index i, trying the language IDs in the order the device listed
 * them and keeping the first good decode; returns null if none succeeds or languageCount is below
 * 1.
 */
private fun getString(connection: UsbDeviceConnection, i: Int, languageCount: Int, languages: ByteArray): String? {
    val buffer = ByteArray(256)
    var result: String? = null
    var count = 1
    if (count <= languageCount) {
        while (true) {
            // USB_DIR_IN, USB_REQ_GET_DESCRIPTOR, string descriptor type (0x03)
            // Each 16-bit language ID follows the 2-byte header, low byte first.
            val languageId = (languages[2 * count].toInt() and 0xff) or ((languages[2 * count + 1].toInt() and 0xff) shl 8)
            val result1 = connection.controlTransfer(0x80, 0x06, (0x03 shl 8) or i, languageId, buffer, buffer.size, 0)
            // A reply counts only if it is longer than the 2-byte header, its length byte equals
            // the bytes received and its type byte is 0x03; e.g. 10 bytes gives 8 bytes of text,
            // four characters.
            if (result1 > 2 && buffer[0].toInt() == result1 && buffer[1].toInt() == 0x03) {
                try {
                    result = String(buffer, 2, result1 - 2, Charset.forName("UTF-16LE"))
                    // A decode equal to this one-character string is treated as no answer, and the
                    // next language is tried.
                    if ("\u0409" != result) {
                        break
                    }
                    result = null
                } catch (e: UnsupportedEncodingException) {
                }
            }
            if (count == languageCount) {
                break
            }
            count++
        }
    }
    return result
}

fun UsbDevice.info(context: Context): UsbDeviceInfo = info(context.applicationContext.getSystemService(Context.USB_SERVICE) as UsbManager)

/**
 * Each later step fills only fields that are still null or empty, so platform values win over
 * descriptor reads and both win over hex fallbacks.
 */
fun UsbDevice.info(manager: UsbManager): UsbDeviceInfo {
    val info = UsbDeviceInfo()
    val sdk = Build.VERSION.SDK_INT
    info.manufacturer = manufacturerName
    info.productName = productName
    if (sdk >= Build.VERSION_CODES.M) info.usb_version = version
    if (manager.hasPermission(this)) {
        if (sdk >= Build.VERSION_CODES.Q) info.serial = serialNumber
        val connection = manager.openDevice(this)
        try {
            val desc = connection.rawDescriptors
            if (info.usb_version.isNullOrEmpty()) {
                // The version is read from two bytes, low byte first; e.g. bytes 0x10, 0x02 give
                // "2.10".
                info.usb_version = String.format("%x.%02x", desc[3].toInt() and 0xff, desc[2].toInt() and 0xff)
            }
            if (info.version.isNullOrEmpty()) {
                info.version = String.format("%x.%02x", desc[13].toInt() and 0xff, desc[12].toInt() and 0xff)
            }
            if (info.serial.isNullOrEmpty()) {
                info.serial = connection.serial
            }
            val bytes = ByteArray(256)
            val result = connection.controlTransfer(
                    0x80, //USB_DIR_IN
                    0x06, //USB_REQ_GET_DESCRIPTOR
                    (0x03 shl 8) or 0,
                    0, bytes, 256, 0)
            var languageCount = 0
            if (result > 0) {
                // Each language ID is two bytes after the header, so a 6-byte reply gives 2
                // languages; a failed transfer leaves 0 and skips the string lookups.
                languageCount = (result - 2) / 2
            }
            if (languageCount > 0) {
                if (info.manufacturer.isNullOrEmpty()) {
                    // Bytes 14, 15 and 16 of the device descriptor are the string indexes for
                    // manufacturer, product and serial.
                    info.manufacturer = getString(connection, desc[14].toInt(), languageCount, bytes)
                }
                if (info.productName.isNullOrEmpty()) {
                    info.productName = getString(connection, desc[15].toInt(), languageCount, bytes)
                }
                if (info.serial.isNullOrEmpty()) {
                    info.serial = getString(connection, desc[16].toInt(), languageCount, bytes)
                }
            }
        } catch (e: Throwable) {
        } finally {
            // Any exception above is swallowed, fields already set are kept, and the connection is
            // still closed.
            connection?.close()
        }
    }
    if (info.manufacturer.isNullOrEmpty()) {
        info.manufacturer = USBVendorId.vendorName(vendorId)
    }
    if (info.manufacturer.isNullOrEmpty()) {
        // This is the last resort: the id as four hex digits, e.g. 0x46d becomes "046d".
        info.manufacturer = String.format("%04x", vendorId)
    }
    if (info.productName.isNullOrEmpty()) {
        info.productName = String.format("%04x", productId)
    }
    return info
}
