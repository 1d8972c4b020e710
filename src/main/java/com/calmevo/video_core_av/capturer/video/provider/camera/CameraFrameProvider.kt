package com.calmevo.video_core_av.capturer.video.provider.camera

import android.content.Context
import com.calmevo.video_core_av.capturer.internal.video.provider.camera.DefaultCameraFrameProvider
import com.calmevo.video_core_av.capturer.video.provider.FrameProvider
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality
import java.lang.ref.WeakReference

/**
 * A [FrameProvider] that provides frames by capturing the device camera.
 *
 * @see [FrameProvider]
 */
interface CameraFrameProvider : FrameProvider {

    val backCameraFeeders: List<CameraVideoFeeder>

    val frontCameraFeeders: List<CameraVideoFeeder>

    val currentCameraFeeder: CameraVideoFeeder

    /**
     * Null here and in flashLight means no controller, so callers must check before use.
     */
    val zoom: ZoomController?

    val flashLight: FlashLightController?

    /**
     * Gets the nearest supported capture quality.
     *
     * @param desiredFrameQuality the [FrameQuality] to check against
     * @return the nearest supported [FrameQuality] to the desiredFrameQuality
     */
    fun getNearestCaptureQualitySupported(desiredFrameQuality: FrameQuality): FrameQuality

    /**
     * Returns the provider so calls can be chained; the listener may be null.
     */
    fun switchVideoFeeder(cameraFeederChangeListener: CameraFeederChangeListener? = null): CameraFrameProvider

    fun setVideoFeeder(feederCamera: CameraVideoFeeder, cameraFeederChangeListener: CameraFeederChangeListener? = null): CameraFrameProvider

    companion object {

        /**
         * Held weakly, so once no caller keeps the provider it can be collected and replaced.
         */
        private var currentProvider: WeakReference<CameraFrameProvider>? = null

        /**
         * Get the current [CameraFrameProvider]. A new provider will be instantiated
         * only if there is no current provider or if the current provider is not started.
         *
         * @param context the Context
         */
        fun get(context: Context): CameraFrameProvider {
            var provider = currentProvider?.get()
            // Only a STARTED provider is shared; any other state gets a fresh
            // DefaultCameraFrameProvider on each call.
            if (provider?.state != FrameProvider.State.STARTED) provider = null
            if (provider == null) {
                provider = DefaultCameraFrameProvider(context)
                currentProvider = WeakReference(provider)
            }
            return provider
        }
    }

}
