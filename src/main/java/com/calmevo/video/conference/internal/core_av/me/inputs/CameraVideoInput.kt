/*
 * Wraps a camera frame provider as a video input: each of its back and front feeders becomes a
 * lens, one of which is tracked as current, and a lens can be switched by its device name.
 * Construction sets the state to Idle, starts capture, then binds the provider's state, enabled
 * flag, flash, zoom and capturer to this input. After a reported feeder change, only the lens of
 * the new feeder gets flash and zoom controls, and the preview mirror follows front or rear.
 * Requested qualities are snapped to the nearest one the provider supports.
 */
package com.calmevo.video.conference.internal.core_av.me.inputs

import android.util.Range
import com.calmevo.video.conference.Input
import com.calmevo.video.conference.VideoStreamView
import com.calmevo.video.conference.toCore
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality
import com.calmevo.video_core_av.capturer.video.provider.camera.CameraFeederChangeListener
import com.calmevo.video_core_av.capturer.video.provider.camera.CameraFrameProvider
import com.calmevo.video_core_av.capturer.video.provider.camera.CameraVideoFeeder
import com.calmevo.video_utils.ContextRetainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.UUID

internal class CameraVideoInput private constructor(
    private val cameraId: String,
    provider: CameraFrameProvider
) : BaseVideoInput(cameraId, provider), Input.Video.Camera.Internal {
    override val id: String
        get() = cameraId

    /**
     * Back feeders come first, then front, and lenses keeps the same order.
     */
    private val feeders: List<CameraVideoFeeder> by lazy {
        provider.backCameraFeeders.plus(provider.frontCameraFeeders)
    }

    /**
     * Each lens is named after its feeder's device, and isRear is true only for BACK_CAMERA
     * feeders.
     */
    override val lenses: List<Input.Video.Camera.Internal.Lens> by lazy {
        feeders.map {
            CameraLens(
                name = it.device,
                availableQualities = it.supportedFormats.map { quality -> quality.toVideoQuality() },
                isRear = it is CameraVideoFeeder.BACK_CAMERA
            )
        }
    }

    /**
     * Built on first access from the provider's current feeder, as a new CameraLens rather than an
     * entry of lenses, until a feeder change in setLens replaces it with the matching entry.
     */
    override val currentLens: MutableStateFlow<Input.Video.Camera.Internal.Lens> by lazy {
        val currentFeeder = provider.currentCameraFeeder
        MutableStateFlow<Input.Video.Camera.Internal.Lens>(
            CameraLens(
                name = currentFeeder.device,
                availableQualities = currentFeeder.supportedFormats.map { it.toVideoQuality() },
                isRear = currentFeeder is CameraVideoFeeder.BACK_CAMERA
            )
        )
    }

    /**
     * Uses a random UUID as the id and gets the provider from the retained application context.
     */
    constructor(id: String = UUID.randomUUID().toString()) : this(
        cameraId = id,
        provider = CameraFrameProvider.get(ContextRetainer.context)
    )

    init {
        mutableState.value = Input.State.Idle
        startCapture()
        provider.syncStateWithProvider(mutableState, enabledState)
        provider.bindFlashAndZoom(this)
        capturer.syncVideoInput(ContextRetainer.context, this)
    }

    override fun setLens(lens: Input.Video.Camera.Internal.Lens) {
        // A lens name that matches no feeder device returns without switching and without any
        // callback.
        val videoFeeder =
            feeders.firstOrNull { it.device == lens.name } ?: return
        val provider = frameProvider as CameraFrameProvider
        provider.setVideoFeeder(videoFeeder, object : CameraFeederChangeListener {

            override fun onFeederChanged(changedFeeder: CameraVideoFeeder, changed: Boolean) {
                // When nothing changed, the lenses keep their controls and only the mirror is
                // reapplied.
                if (changed) {
                    // only the lens of the active feeder exposes flash light and zoom controls
                    lenses.filterIsInstance<CameraLens>().forEach { cameraLens ->
                        cameraLens.flashLight.value =
                            CameraFlashLight(provider)
                                .takeIf {
                                    provider.flashLight?.isSupported == true && cameraLens.name == changedFeeder.device
                                }
                        cameraLens.zoom.value = CameraZoom(provider)
                            .takeIf { provider.zoom?.isSupported == true && cameraLens.name == changedFeeder.device }
                        // The matching entry from lenses becomes current, so later flash and zoom
                        // updates reach the lens held in currentLens.
                        if (cameraLens.name == changedFeeder.device) currentLens.value = cameraLens
                    }
                }

                (view.value as VideoStreamView?)?.toCore()?.also {
                    // Front lenses are mirrored and rear ones are not; nothing happens if no view
                    // is attached.
                    it.setMirror(!(currentLens.value as CameraLens).isRear)
                }
            }

        })
    }

    override fun setQuality(
        definition: Input.Video.Quality.Definition,
        fps: Int
    ) {
        // The provider picks the supported capture quality nearest the requested width, height and
        // fps. Only its definition goes to the base class, together with the caller's original
        // fps, not the fps of the chosen quality.
        val currentQuality = (frameProvider as CameraFrameProvider).getNearestCaptureQualitySupported(
            FrameQuality(
                definition.width,
                definition.height,
                fps
            )
        )
        super.setQuality(currentQuality.toVideoQuality().definition, fps)
    }

    /**
     * As a data class, equality also compares the zoom and flashLight flows.
     */
    data class CameraLens(
        override val name: String,
        override val availableQualities: List<Input.Video.Quality>,
        override val isRear: Boolean,
        override val zoom: MutableStateFlow<Input.Video.Camera.Internal.Zoom?> = MutableStateFlow(value = null),
        override val flashLight: MutableStateFlow<Input.Video.Camera.Internal.FlashLight?> = MutableStateFlow(value = null)
    ) : Input.Video.Camera.Internal.Lens

    /**
     * tryEnable and tryDisable read the provider's flash at call time and return false when there
     * is none.
     */
    class CameraFlashLight(
        private val frameProvider: CameraFrameProvider
    ) : Input.Video.Camera.Internal.FlashLight {

        /**
         * Read once at construction; enabled goes through this value and not through the
         * provider's current one.
         */
        private val flashLight = frameProvider.flashLight

        override fun tryEnable(): Boolean = frameProvider.flashLight?.tryEnable() ?: false

        override fun tryDisable(): Boolean = frameProvider.flashLight?.tryDisable() ?: false

        override val enabled: StateFlow<Boolean>
            get() = flashLight!!.enabled
    }

    class CameraZoom(
        private val frameProvider: CameraFrameProvider
    ) : Input.Video.Camera.Internal.Zoom {

        private val zoom = frameProvider.zoom

        private val rangeZoom = frameProvider.zoom

        /**
         * Returns false when the provider has no zoom, otherwise whatever tryChange reports.
         */
        override fun tryZoom(value: Float): Boolean {
            return frameProvider.zoom?.tryChange(value) ?: false
        }

        /**
         * Both range and value go through the zoom read from the provider at construction.
         */
        override val range: Range<Float>
            get() = rangeZoom!!.range!!

        override val value: StateFlow<Float>
            get() = zoom!!.value
    }
}
