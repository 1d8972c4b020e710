/*
 * Exposes what torch code needs from the active WebRTC Camera2Session: its capture session,
 * request builder and surface, plus the system CameraManager. Each is read from the capturer's
 * current session on demand and dropped in stopCapture.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.camera

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.view.Surface
import com.calmevo.video_utils.ContextRetainer
import com.calmevo.video_utils.cached
import com.calmevo.video_utils.getValue
import com.calmevo.video_utils.setValue
import org.webrtc.Camera2Capturer
import org.webrtc.Camera2Session

internal class Camera2Wrapper : BaseCameraWrapper<Camera2Capturer>() {

    override var capturer: Camera2Capturer? = null

    /**
     * Created on first use from the retained context and kept for the wrapper's lifetime.
     */
    val cameraManager: CameraManager by lazy {
        ContextRetainer.context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    /**
     * The three values below all go through this one, so reading any of them with no running
     * session throws, which Camera2Torch catches.
     */
    private var currentSession: Camera2Session? by cached { capturer?.currentSession as Camera2Session }

    var cameraSession: CameraCaptureSession? by cached { currentSession!!.captureSession }
        private set

    var capturerRequestBuilder: CaptureRequest.Builder? by cached { currentSession!!.captureRequestBuilder }
        private set

    var cameraSurface: Surface? by cached { currentSession!!.surface }
        private set

    override fun stopCapture() {
        // Clear the cached values so they are read again from the next session
        currentSession = null
        cameraSession = null
        cameraSurface = null
        capturerRequestBuilder = null
        super.stopCapture()
    }
}
