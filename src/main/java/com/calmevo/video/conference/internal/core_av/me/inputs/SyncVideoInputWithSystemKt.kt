/*
 * Keeps video inputs in line with their frame provider and with system signals. syncVideoInput
 * ties a capturer to app foreground and background and to camera availability, and disables the
 * input when a started stream is video-muted. A single observer object is the lifecycle observer,
 * the camera callback and the provider observer, so all three share its local flags.
 * syncStateWithProvider maps provider events to input state, and bindFlashAndZoom sets lens
 * controls while the camera runs.
 */
package com.calmevo.video.conference.internal.core_av.me.inputs

import android.content.Context
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.calmevo.video.conference.Input
import com.calmevo.video_core_av.capturer.Capturer
import com.calmevo.video_core_av.capturer.video.provider.FrameProvider
import com.calmevo.video_core_av.capturer.video.provider.FrameProviderObserver
import com.calmevo.video_core_av.capturer.video.provider.camera.CameraFrameProvider
import com.calmevo.video_utils.MutableSharedStateFlow
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile

internal fun Capturer.syncVideoInput(context: Context, videoInput: Input.Video.Camera.Internal) {
    // The capturer must have video, or the non-null assertion throws.
    val provider = video!!.frameProvider
    // Backgrounding pauses the capturer through a call that sets pauseAudio to false.
    observeCameraAvailability(provider, context.applicationContext, videoInput, { resume() }, { pause { pauseAudio = false } })

    state.filterIsInstance<Capturer.State.Started>()
        .onEach { if (it.stream.isVideoMuted) videoInput.tryDisable() }.launchIn(MainScope())
}

private fun observeCameraAvailability(
    frameProvider: FrameProvider,
    context: Context,
    videoInput: Input.Video.Camera.Internal,
    resumeCapturer: () -> Unit,
    pauseCapturer: () -> Unit,
) {
    // Holds the enabled value seen at the last app stop, and decides whether a resume or a camera
    // becoming available re-enables the input. It stays false until the first stop.
    var wasEnabled = false
    // Starts true, so availability events that arrive before any lifecycle callback are acted on.
    var isResumed = true
    // The safe cast leaves this null if no CameraManager is returned, and then registering and
    // unregistering are skipped.
    val manager by lazy { context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager }
    val observer = object : CameraManager.AvailabilityCallback(), DefaultLifecycleObserver, FrameProviderObserver {

        override fun onResume(owner: LifecycleOwner) {
            super.onResume(owner)
            isResumed = true
            // The capturer resumes on every foreground. The input is re-enabled only if it was
            // enabled at the last stop.
            resumeCapturer()
            if (!wasEnabled) return
            videoInput.tryEnable()
        }

        override fun onStop(owner: LifecycleOwner) {
            super.onStop(owner)
            isResumed = false
            // Read before tryDisable, since reading it afterwards would always give false.
            wasEnabled = videoInput.enabled.value
            if (!wasEnabled) return
            pauseCapturer()
            videoInput.tryDisable()
        }

        override fun onCameraAvailable(cameraId: String) {
            if (!isResumed) return
            // Capture restarts only in the foreground and only when the provider is STOPPED. A
            // running provider is left alone.
            if (frameProvider.state != FrameProvider.State.STOPPED) return
            resumeCapturer()
            if (!wasEnabled) return
            videoInput.tryEnable()
        }

        // Runs on provider dispose or failure. It disables the input and detaches the lifecycle
        // and camera callbacks.
        private fun disposeObserver() {
            videoInput.tryDisable()
            ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
            manager?.unregisterAvailabilityCallback(this)
        }

        override fun onDispose(provider: FrameProvider) = disposeObserver()

        override fun onFailure(provider: FrameProvider, error: FrameProvider.Exception) = disposeObserver()

        override fun onStart(provider: FrameProvider) = Unit

        override fun onStop(provider: FrameProvider) {
            // A provider stop only disables the input and keeps the callbacks, so a later resume
            // or availability event can restart capture.
            videoInput.tryDisable()
        }
    }

    // Unregister everything once the input gets closed
    videoInput.state.takeWhile { it !is Input.State.Closed }.onCompletion {
        // takeWhile ends the flow at the first Closed state, and onCompletion then detaches the
        // observer from all three sources.
        frameProvider.removeObserver(observer)
        ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
        manager?.unregisterAvailabilityCallback(observer)
    }.launchIn(MainScope())
    frameProvider.addObserver(observer)

    val handler = Handler(Looper.getMainLooper())
    // Lifecycle observers must be added on the main thread. Adding one replays events up to the
    // current state, so an app already in the foreground gets onResume at once: the capturer
    // resumes, and the input is not enabled because wasEnabled is still false.
    handler.post {
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        // Camera availability callbacks are delivered on this main-looper handler.
        manager?.registerAvailabilityCallback(observer, handler)
    }
}

/**
 * Provider stop, dispose and failure all clear enabled. Only a stop leaves the input reusable, by
 * turning Active into Idle; dispose gives Closed and failure gives Closed.Error.Hardware.
 */
internal fun FrameProvider.syncStateWithProvider(
    state: MutableSharedStateFlow<Input.State>,
    enabled: MutableStateFlow<Boolean>
) {
    addObserver(object : FrameProviderObserver {
        override fun onStart(provider: FrameProvider) {
            state.value = Input.State.Active
        }

        override fun onDispose(provider: FrameProvider) {
            enabled.value = false
            state.value = Input.State.Closed
        }

        override fun onFailure(provider: FrameProvider, error: FrameProvider.Exception) {
            enabled.value = false
            // Falls back to a fixed message when the exception has none.
            state.value = Input.State.Closed.Error.Hardware(error.localizedMessage ?: "A hardware error has occurred")
        }

        override fun onStop(provider: FrameProvider) {
            enabled.value = false
            // Non-Active states are kept, so a stop after Closed does not bring the input back as
            // Idle.
            if (state.value !is Input.State.Active) return
            state.value = Input.State.Idle
        }
    })
}

/**
 * On each provider start, the current lens gets a flash or zoom control only where the provider
 * reports it supported. Both are set to null again when the provider ends. The current lens must
 * be a CameraLens, or the casts throw.
 */
internal fun CameraFrameProvider.bindFlashAndZoom(videoInput: CameraVideoInput) {
    addObserver(object : FrameProviderObserver {
        override fun onStart(provider: FrameProvider) {
            (videoInput.currentLens.value as CameraVideoInput.CameraLens).flashLight.value = CameraVideoInput.CameraFlashLight(this@bindFlashAndZoom).takeIf { flashLight?.isSupported == true }
            (videoInput.currentLens.value as CameraVideoInput.CameraLens).zoom.value = CameraVideoInput.CameraZoom(this@bindFlashAndZoom).takeIf { zoom?.isSupported == true }
        }

        // Dispose and failure reuse onStop, so the controls are cleared however the provider ends.
        override fun onDispose(provider: FrameProvider) = onStop(provider)

        override fun onFailure(provider: FrameProvider, error: FrameProvider.Exception) = onStop(provider)

        override fun onStop(provider: FrameProvider) {
            (videoInput.currentLens.value as CameraVideoInput.CameraLens).flashLight.value = null
            (videoInput.currentLens.value as CameraVideoInput.CameraLens).zoom.value = null
        }
    })
}
