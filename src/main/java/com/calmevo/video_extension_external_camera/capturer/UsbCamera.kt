package com.calmevo.video_extension_external_camera.capturer

import com.calmevo.video_core_av.capturer.CapturerFactory
import com.calmevo.video_core_av.capturer.video.VideoController
import com.calmevo.video_extension_external_camera.UsbData
import com.calmevo.video_extension_external_camera.capturer.video.provider.UsbFrameProvider

/**
 * Get a video capturer configuration that uses a usb frame provider for the given [UsbData]
 *
 * @param usbData device info needed to init the usb camera
 */
fun usbCamera(usbData: UsbData): CapturerFactory.Video.() -> Unit = {
    frameProvider = UsbFrameProvider.get(usbData)
}

/**
 *  Returns true if the controller is related to a UsbCamera, false otherwise.
 *
 * @return true if the controller is related to a UsbCamera, false otherwise.
 */
fun VideoController?.isUsb(): Boolean = this?.frameProvider is UsbFrameProvider

/**
 * Execute the code defined in block if controller is related to a UsbCamera
 *
 * @param controller is the camera controller related to a UsbCamera
 * @param block is the code to be executed
 * @return false if this controller is not related to a UsbCamera, true otherwise
 */
fun isUsb(controller: VideoController?, block: (VideoController) -> Unit): Boolean {
    // block runs only when the controller's frame provider is a UsbFrameProvider.
    if (!controller.isUsb()) return false
    // isUsb() returns false for a null controller, so here controller is non-null and the
    // assertion cannot throw.
    block(controller!!)
    return true
}
