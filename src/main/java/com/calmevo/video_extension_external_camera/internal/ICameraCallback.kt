package com.calmevo.video_extension_external_camera.internal

import java.nio.ByteBuffer

/**
 * Receives what the USB camera produces: each preview frame (NV21, width x height) or an error.
 */
interface ICameraCallback {
    fun onFrame(buffer: ByteBuffer, width: Int, height: Int)

    fun onError(code: String)
}
