/*
 * Gives torch code the legacy Camera behind the WebRTC Camera1Capturer, read through the
 * capturer's current session and held until stopCapture clears it.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.camera

import android.hardware.Camera
import com.calmevo.video_utils.cached
import com.calmevo.video_utils.getValue
import com.calmevo.video_utils.setValue
import org.webrtc.Camera1Capturer
import org.webrtc.Camera1Session

internal class Camera1Wrapper : BaseCameraWrapper<Camera1Capturer>() {

    override var capturer: Camera1Capturer? = null

    /**
     * The safe cast yields null when there is no session or it is not a Camera1Session.
     */
    private var currentSession: Camera1Session? by cached { capturer?.currentSession as? Camera1Session }

    var camera: Camera? by cached { currentSession!!.camera }
        private set

    override fun stopCapture() {
        // Clear the cached values so they are read again from the next session
        currentSession = null
        camera = null
        super.stopCapture()
    }
}
