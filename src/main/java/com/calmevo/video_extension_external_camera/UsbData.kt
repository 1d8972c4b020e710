package com.calmevo.video_extension_external_camera

/**
 * Extends Cloneable so that clone() can be public and typed as UsbData. close() ends access to the
 * device behind fileDescriptor.
 */
interface UsbData : Cloneable {

    /**
     * @return usb bus number
     */
    val busNum: Int

    /**
     * @return usb device number
     */
    val devNum: Int

    /**
     * @return device name string (/dev/bus/usb/XXX/YYY)
     */
    val deviceName: String

    /**
     * @return file descriptor of this USB device
     */
    val fileDescriptor: Int

    /**
     * @return product id
     */
    val productId: Int

    /**
     * @return vendor id
     */
    val venderId: Int

    /**
     * Finishes the access to USB device
     */
    fun close()

    /**
     * Clones the instance.
     * @return the associated deep clone class.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): UsbData
}
