package com.calmevo.video_extension_external_camera.capturer.video.provider

import com.calmevo.video_core_av.capturer.video.provider.FrameProvider
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality
import com.calmevo.video_extension_external_camera.UsbData

interface UsbFrameProvider: FrameProvider {

    val supportedFrameQualities: List<FrameQuality>

    fun getNearestCaptureQualitySupported(desiredFrameQuality: FrameQuality): FrameQuality


    companion object {
        private var currentProvider: UsbFrameProvider? = null

        /**
         * Get a [UsbFrameProvider], reusing the current one while it is started
         *
         * @param usbData device info needed to init the usb camera
         */
        fun get(usbData: UsbData): UsbFrameProvider = currentProvider?.takeIf { it.state == FrameProvider.State.STARTED }
            ?: BaseUsbFrameProvider(usbData).also { currentProvider = it }
    }
}
