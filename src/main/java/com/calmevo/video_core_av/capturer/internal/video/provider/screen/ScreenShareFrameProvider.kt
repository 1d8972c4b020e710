/*
 * Provides screen-share frames on top of BaseFrameProvider. It builds a ScreenCapturer from the
 * projection permission Intent and starts with the quality computeFrameQuality picks for the
 * screen. Quality changes are passed to the capturer. While started, an orientation listener swaps
 * width and height and gives the new quality to both capturer and dispatcher. The capturer's
 * lifecycle callbacks map onto dispose, start and stop of this provider.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.screen

import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import com.calmevo.video_core_av.capturer.internal.video.provider.BaseFrameProvider
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality
import com.calmevo.video_core_av.capturer.video.provider.dispose
import com.calmevo.video_core_av.capturer.video.provider.screen.ScreenFrameProvider
import com.calmevo.video_core_av.capturer.video.provider.start
import com.calmevo.video_core_av.capturer.video.provider.stop
import com.calmevo.video_core_av.utils.extensions.runSync
import com.calmevo.video_core_av.utils.extensions.runSyncForResult

internal class ScreenShareFrameProvider(
    context: Context,
    val screenSharePermissionsData: Intent,
    capturer: ScreenCapturer? = null
) : BaseFrameProvider(context, capturer), ScreenFrameProvider {

    private var displayListener: DisplayManager.DisplayListener? = null

    var lifecycleCallbacks: ScreenCaptureCallback? = createLifecycleCallbacks()

    private var currentQuality: FrameQuality = context.computeFrameQuality()

    override var frameQuality: FrameQuality
        get() = currentQuality
        set(value) {
            // Equal values are ignored, so repeated sets do not restart capture.
            if (currentQuality == value) return
            currentQuality = value
            runSync { (capturer as ScreenCapturer?)?.changeCaptureFormat(value.width, value.height, value.fps) }
        }

    private fun createLifecycleCallbacks() = object : ScreenCaptureCallback() {
        override fun onCaptureStopped() {
            dispose()
        }

        override fun onCapturePaused() {
            start()
        }

        override fun onCaptureResumed() {
            stop()
        }
    }

    override fun onDispose() {
        lifecycleCallbacks = null
        super<BaseFrameProvider>.onDispose()
    }

    override fun onStart(width: Int, height: Int, fps: Int) {
        // On every orientation change the width and height are swapped
        displayListener = context.registerOrientationListener {
            // Always swaps, since the listener fires only when portrait and landscape switch; 720
            // × 1280 becomes 1280 × 720.
            val quality = frameQuality.swapQualityIf { true }
            frameQuality = quality
            dispatcher?.frameQuality = quality
        }
        // The passed size and fps are replaced by the current frameQuality.
        super<BaseFrameProvider>.onStart(frameQuality.width, frameQuality.height, frameQuality.fps)
    }

    override fun onStop() {
        super<BaseFrameProvider>.onStop()
        displayListener?.let { it.unregisterOrientationListener() }
    }

    override fun createCapturer(context: Context): ScreenCapturer = runSyncForResult {
        // Ondispose clears the callbacks, so a capturer created afterwards gets a fresh set.
        lifecycleCallbacks = lifecycleCallbacks ?: createLifecycleCallbacks()
        ScreenCapturer(screenSharePermissionsData, lifecycleCallbacks!!)
    }
}
