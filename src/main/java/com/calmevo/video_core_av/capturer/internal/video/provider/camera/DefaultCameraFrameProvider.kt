/*
 * Supplies camera frames through WebRTC, using Camera2 where the device supports it and Camera1
 * otherwise. createCapturer enumerates devices into front and back feeder lists and opens a device
 * of the current feeder's facing, with the events handler attached. That handler replays a feeder
 * request made before any capturer existed once the camera opens, and hands the live device to the
 * wrapper on the first frame. Camera switches go through the capturer's switchCamera, and
 * currentCameraFeeder changes only in the success callback. The wrapper gets the capturer on init
 * and is stopped on stop, and its zoom and flashlight controllers are exposed directly.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.camera

import android.content.Context
import com.calmevo.video_core_av.capturer.internal.video.provider.BaseFrameProvider
import com.calmevo.video_core_av.capturer.video.dispatcher.FrameDispatcher
import com.calmevo.video_core_av.capturer.video.provider.FrameProvider
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality
import com.calmevo.video_core_av.capturer.video.provider.fail
import com.calmevo.video_core_av.capturer.video.provider.stop
import com.calmevo.video_core_av.capturer.video.provider.camera.CameraFeederChangeListener
import com.calmevo.video_core_av.capturer.video.provider.camera.CameraFrameProvider
import com.calmevo.video_core_av.capturer.video.provider.camera.CameraVideoFeeder
import com.calmevo.video_core_av.capturer.video.provider.camera.FlashLightController
import com.calmevo.video_core_av.capturer.video.provider.camera.ZoomController
import com.calmevo.video_core_av.utils.extensions.block
import com.calmevo.video_core_av.utils.extensions.deviceNames
import com.calmevo.video_core_av.utils.extensions.toFrameQuality
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer

internal class DefaultCameraFrameProvider(
    context: Context,
    capturer: CameraVideoCapturer? = null
) : BaseFrameProvider(context, capturer), CameraFrameProvider {

    /**
     * Built on first use; the flag is true when Camera2 is not supported.
     */
    private val wrapper by lazy { CameraWrapper.create(!Camera2Enumerator.isSupported(context.applicationContext)) }

    override val flashLight: FlashLightController
        get() = wrapper.flashLightController

    override val zoom: ZoomController
        get() = wrapper.zoomController

    /**
     * onDispose sets this to null, and createCapturerFrom passes whatever it holds at that moment
     * to the enumerator.
     */
    private var eventsHandler: CameraVideoCapturer.CameraEventsHandler? = object : CameraVideoCapturer.CameraEventsHandler {
        override fun onCameraError(error: String?) {
            // Any camera error fails the provider, with a fixed message when WebRTC gives none.
            fail(FrameProvider.Exception(error ?: "Camera failure."))
        }

        // A disconnected camera stops the provider instead of failing it.
        override fun onCameraDisconnected() =
            stop()

        override fun onCameraFreezed(error: String?) {}
        override fun onCameraOpening(cameraName: String?) {
            // Replays a feeder request that arrived while there was no capturer, then clears the
            // pending pair so it is applied once.
            pendingFeeder?.let {
                setVideoFeeder(it, pendingListener)
                pendingFeeder = null
                pendingListener = null
            }
        }

        override fun onFirstFrameAvailable() {
            // The wrapper learns the live device only once frames flow, which also resets its zoom
            // and torch state for that device.
            wrapper.selectCamera(currentCameraFeeder.device)
        }

        override fun onCameraClosed() {}
    }

    /**
     * Set by setVideoFeeder when it is called without a capturer, together with pendingListener;
     * onCameraOpening consumes both.
     */
    private var pendingFeeder: CameraVideoFeeder? = null

    private var pendingListener: CameraFeederChangeListener? = null

    /**
     * Enumerates only while DISPOSED, replacing the stored front-facing devices on each such read;
     * in other states the stored list is returned unchanged.
     */
    override val frontCameraFeeders: MutableList<CameraVideoFeeder> = mutableListOf()
        get() {
            if (state == FrameProvider.State.DISPOSED) {
                val enumerator = if (Camera2Enumerator.isSupported(context.applicationContext)) {
                    Camera2Enumerator(context.applicationContext)
                } else Camera1Enumerator(false)
                field.clear()
                addFrontFacingFeeders(field, enumerator)
            }
            return field
        }

    override val backCameraFeeders: MutableList<CameraVideoFeeder> = mutableListOf()
        get() {
            // Back-facing counterpart of frontCameraFeeders: it enumerates only while DISPOSED and
            // otherwise returns the stored list.
            if (state == FrameProvider.State.DISPOSED) {
                val enumerator = if (Camera2Enumerator.isSupported(context.applicationContext)) {
                    Camera2Enumerator(context.applicationContext)
                } else Camera1Enumerator(false)
                field.clear()
                addBackFacingFeeders(field, enumerator)
            }
            return field
        }

    /**
     * The initial value is written to the backing field without running the setter, so the wrapper
     * is not touched during construction; if both lists are empty it falls back to a front feeder
     * for device "0" with no formats.
     */
    override var currentCameraFeeder: CameraVideoFeeder = frontCameraFeeders.firstOrNull() ?: backCameraFeeders.firstOrNull() ?: CameraVideoFeeder.FRONT_CAMERA("0", listOf())
        set(value) {
            // Pushing the device to the wrapper first stops zoom and torch for the old camera
            // before the new feeder is stored.
            wrapper.selectCamera(value.device)
            field = value
        }

    override fun getNearestCaptureQualitySupported(desiredFrameQuality: FrameQuality): FrameQuality {
        // Tries an exact size first, then a format with the same aspect ratio that is no larger on
        // at least one side, then 640x480 at 30. E.g. desired 1280x720 with formats [1920x1080,
        // 640x360]: there is no exact match, 1920x1080 fails the size test, and 640x360 has the
        // same 16:9 ratio and wins.
        val supportedQuality = findExactMatch(desiredFrameQuality)
            ?: findMatchingAspect(desiredFrameQuality)
            ?: createDefaultQuality()

        return FrameQuality(
            supportedQuality.width,
            supportedQuality.height,
            desiredFrameQuality.fps.coerceIn(0, supportedQuality.fps)
        )
    }

    override fun onDispose() {
        // Drops the handler, any pending switch and both feeder lists before the base disposal
        // runs.
        eventsHandler = null
        pendingListener = null
        frontCameraFeeders.clear()
        backCameraFeeders.clear()
        pendingFeeder = null
        super<BaseFrameProvider>.onDispose()
    }

    override fun onInit(frameDispatcher: FrameDispatcher) {
        super<BaseFrameProvider>.onInit(frameDispatcher)
        // Runs after the base init, so the wrapper receives whatever capturer the base holds at
        // that point.
        wrapper.setCapturer(capturer)
    }

    override fun onStop() {
        super<BaseFrameProvider>.onStop()
        // Resets zoom and turns off the torch after the base has stopped.
        wrapper.stopCapture()
    }

    override fun setVideoFeeder(feederCamera: CameraVideoFeeder, listener: CameraFeederChangeListener?): CameraFrameProvider {
        // Asking for the feeder that is already current returns at once, without calling the
        // listener.
        if (currentCameraFeeder == feederCamera) return this

        // Without a capturer the request is only stored, and a later call overwrites an earlier
        // one.
        if (capturer as CameraVideoCapturer? == null) {
            pendingFeeder = feederCamera
            pendingListener = listener
            return this
        }

        // Snapshot of the quality before the switch, so the callback can tell whether frameQuality
        // changed meanwhile and apply it to the new camera.
        val requestedQuality = frameQuality
        val cameraVideoCapturer = capturer as CameraVideoCapturer?

        cameraVideoCapturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(success: Boolean) {
                // Assigning through the setter also updates the wrapper before the listener is
                // told.
                currentCameraFeeder = feederCamera
                listener?.onFeederChanged(feederCamera, true)
                if (requestedQuality != frameQuality) {
                    (capturer as CameraVideoCapturer?)?.changeCaptureFormat(
                        frameQuality.width,
                        frameQuality.height,
                        frameQuality.fps
                    )
                }
            }

            override fun onCameraSwitchError(errorDescription: String?) {
                // in case of error, do not change the cameraFeeder
                listener?.onFeederChanged(feederCamera, false)
            }
        }, feederCamera.device)

        return this
    }

    override fun switchVideoFeeder(listener: CameraFeederChangeListener?): CameraFrameProvider =
        apply {
            // A front feeder switches to the first back feeder, and any other feeder to the first
            // front feeder; if that list is empty nothing happens and the listener is not called.
            val feeder = when (currentCameraFeeder) {
                is CameraVideoFeeder.FRONT_CAMERA -> backCameraFeeders.firstOrNull()
                else -> frontCameraFeeders.firstOrNull()
            } ?: return@apply
            setVideoFeeder(feeder, listener)
        }

    override fun createCapturer(context: Context): CameraVideoCapturer? =
        block {
            // Uses the same Camera2-or-Camera1 choice as the feeder getters.
            val enumerator = if (Camera2Enumerator.isSupported(context.applicationContext)) {
                Camera2Enumerator(context.applicationContext)
            } else Camera1Enumerator(false)

            createCapturerFrom(enumerator)
        }

    private fun findExactMatch(desiredQuality: FrameQuality): FrameQuality? =
        currentCameraFeeder.supportedFormats.find {
            it.width == desiredQuality.width && it.height == desiredQuality.height
        }

    private fun findMatchingAspect(desiredQuality: FrameQuality): FrameQuality? =
        currentCameraFeeder.supportedFormats.find {
            (it.width <= desiredQuality.width || it.height <= desiredQuality.height) &&
                    (it.width.toFloat() / it.height) == (desiredQuality.width.toFloat() / desiredQuality.height)
        }

    private fun createCapturerFrom(enumerator: CameraEnumerator): CameraVideoCapturer? {
        populateFeeders(enumerator)
        // With no devices in either list, no capturer is created.
        val alternativeFeeder = findAlternativeFeeder(currentCameraFeeder) ?: return null

        // Opens the device with the events handler, then makes that feeder current through its
        // setter.
        val capturer = enumerator.createCapturer(alternativeFeeder.device, eventsHandler)
        currentCameraFeeder = alternativeFeeder
        return capturer
    }

    private fun populateFeeders(enumerator: CameraEnumerator) {
        // Replaces what the reads while DISPOSED listed, so no camera is listed twice.
        frontCameraFeeders.clear()
        backCameraFeeders.clear()
        // A device whose formats cannot be read is skipped, and a device reporting both facings is
        // added to both lists.
        enumerator.deviceNames(context).forEach { device ->
            runCatching {
                enumerator.getSupportedFormats(device).map { it.toFrameQuality() }
            }.getOrNull()?.let { qualities ->
                if (enumerator.isFrontFacing(device)) {
                    frontCameraFeeders.add(CameraVideoFeeder.FRONT_CAMERA(device, qualities))
                }
                if (enumerator.isBackFacing(device)) {
                    backCameraFeeders.add(CameraVideoFeeder.BACK_CAMERA(device, qualities))
                }
            }
        }
    }

    // Both lists are known not to be empty at that point, so first() cannot fail
    private fun findAlternativeFeeder(feeder: CameraVideoFeeder): CameraVideoFeeder? =
        if (frontCameraFeeders.isEmpty() && backCameraFeeders.isEmpty()) null
        else if (feeder is CameraVideoFeeder.FRONT_CAMERA) frontCameraFeeders.firstOrNull() ?: backCameraFeeders.first()
        else backCameraFeeders.firstOrNull() ?: frontCameraFeeders.first()

    /**
     * Used when no format of the current feeder matches by size or by aspect ratio.
     */
    private fun createDefaultQuality(): FrameQuality =
        FrameQuality(640, 480, 30)

    private fun addBackFacingFeeders(
        targetList: MutableList<CameraVideoFeeder>,
        enumerator: CameraEnumerator
    ) {
        // Follows the same skip rule as populateFeeders but keeps only back-facing devices,
        // appending to targetList without clearing it.
        enumerator.deviceNames(context).forEach { device ->
            runCatching { enumerator.getSupportedFormats(device).map { it.toFrameQuality() } }.getOrNull()
                ?.let { qualities ->
                    if (enumerator.isBackFacing(device))
                        targetList.add(CameraVideoFeeder.BACK_CAMERA(device, qualities))
                }
        }
    }

    private fun addFrontFacingFeeders(
        targetList: MutableList<CameraVideoFeeder>,
        enumerator: CameraEnumerator
    ) {
        // Front-facing counterpart of addBackFacingFeeders.
        enumerator.deviceNames(context).forEach { device ->
            runCatching { enumerator.getSupportedFormats(device).map { it.toFrameQuality() } }.getOrNull()
                ?.let { qualities ->
                    if (enumerator.isFrontFacing(device))
                        targetList.add(CameraVideoFeeder.FRONT_CAMERA(device, qualities))
                }
        }
    }
}
