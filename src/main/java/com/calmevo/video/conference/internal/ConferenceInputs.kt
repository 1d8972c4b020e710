/*
 * Manages the media inputs of a conference call: on request it hands out a microphone, internal
 * camera, external USB camera, screen or application input, gated on the call's preferred type,
 * the local participant's camera restriction and runtime permissions. Requests run one at a time
 * under a mutex and resolve through a CompletableDeferred. Most branches complete it directly,
 * while the external camera branch completes it later from a USB listener when a device attaches.
 * Each granted input is kept in availableInputs, which is also where an existing instance of the
 * same kind is looked up for reuse. A coroutine in scope drops an input once its state reaches
 * Closed, and releaseAll closes or disables everything and tears down the USB connector.
 */
package com.calmevo.video.conference.internal

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.os.Build
import androidx.fragment.app.FragmentActivity
import com.calmevo.video.conference.Call
import com.calmevo.video.conference.CallParticipants
import com.calmevo.video.conference.Input
import com.calmevo.video.conference.Inputs
import com.calmevo.video.conference.internal.core_av.me.inputs.ApplicationVideoInput
import com.calmevo.video.conference.internal.core_av.me.inputs.AudioInput
import com.calmevo.video.conference.internal.core_av.me.inputs.BaseVideoInput
import com.calmevo.video.conference.internal.core_av.me.inputs.CameraVideoInput
import com.calmevo.video.conference.internal.core_av.me.inputs.ScreenVideoInput
import com.calmevo.video.conference.internal.core_av.me.inputs.UsbVideoInput
import com.calmevo.video.utils.extensions.awaitEnabled
import com.calmevo.video.utils.extensions.requestEnabled
import com.calmevo.video.utils.logger.logger
import com.calmevo.video_extension_external_camera.OnDeviceConnectListener
import com.calmevo.video_extension_external_camera.UsbConnector
import com.calmevo.video_extension_external_camera.UsbData
import com.calmevo.video_utils.ContextRetainer
import com.calmevo.video_utils.cached
import com.calmevo.video_utils.extensions.hasPermission
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

/**
 * Conference inputs
 *
 * @property preferredType The preferred type of call
 * @property participants The call participants
 * @property scope The scope in which the inputs' states and the usb events are handled
 */
internal class ConferenceInputs(
    private val preferredType: StateFlow<Call.PreferredType>,
    private val participants: StateFlow<CallParticipants>,
    val scope: CoroutineScope = MainScope()
) : Inputs {

    companion object

    private val context by lazy { ContextRetainer.context }

    /**
     * Lazily built once; support for external cameras is detected by loading the connector class
     * by name, so a failed load yields a null connector instead of an exception.
     */
    private val usbConnector =
        cached {
            val isUsbInputSupported =
                kotlin.runCatching { Class.forName(UsbConnector::class.qualifiedName!!) }.isSuccess
            if (isUsbInputSupported) UsbConnector.Factory.create(context) else null
        }

    /**
     * Holds every input handed out and not yet closed or released; request and the USB listener
     * both add and remove entries here.
     */
    private val availableInputsState = MutableStateFlow(setOf<Input>())

    /**
     * Serializes requests so two permission flows never run at once; for an external camera the
     * lock is released once the listener is registered, before any device attaches.
     */
    private val requestMutex = Mutex()

    override val availableInputs: MutableStateFlow<Set<Input>>
        get() = availableInputsState

    /**
     * Video inputs are closed and the rest only disabled, then the set is cleared; close watchers
     * that finish later filter an already empty set.
     */
    override fun releaseAll() {
        logger?.info(65536, message = "Release all inputs allowed")
        logger?.debug(65536, message = "Release all inputs allowed=${availableInputs.value}")
        availableInputs.value.forEach { input ->
            if (input is BaseVideoInput) input.close()
            else input.tryDisable()
        }
        availableInputs.value = emptySet()

        runCatching {
            // Skips building the connector only to destroy it; any failure during teardown is
            // swallowed by runCatching.
            if (!usbConnector.isCached) return@runCatching
            usbConnector.value?.destroy()
            usbConnector.value = null
        }
    }

    /**
     * The deferred lets the external camera branch return from the lock without a result, while
     * await below still suspends until the USB listener completes it.
     */
    override suspend fun request(activity: FragmentActivity, type: Inputs.Type): Inputs.RequestResult =
        CompletableDeferred<Inputs.RequestResult>().apply {
            logger?.info(65536, message = "Request of an input")
            logger?.debug(65536, message = "Request of an input type=$type")
            requestMutex.withLock {
                when (type) {
                    Inputs.Type.Microphone -> complete(requestMicrophoneInput(activity))
                    Inputs.Type.Camera.Internal -> complete(requestCameraInput(activity))
                    Inputs.Type.Camera.External -> requestExternalCamera(activity, this)
                    Inputs.Type.Screen -> complete(requestScreenInput(activity))
                    Inputs.Type.Application -> complete(applicationInput())
                }
            }
        }.await().also { result ->
            if (result is Inputs.RequestResult.Success) {
                val input = result.input
                // A reused input is already tracked and watched, so a second watcher is not
                // started; USB inputs are added by the listener before this point, so they also
                // return here.
                if (availableInputs.value.any { it == input }) return@also
                // takeWhile ends the flow at the first Closed state, and onCompletion then removes
                // this input; it also runs if scope is cancelled.
                input
                    .state
                    .takeWhile { it !is Input.State.Closed }
                    .onCompletion { availableInputs.value = availableInputs.value.filter { it != input }.toSet() }
                    .launchIn(scope)
                availableInputs.value += input
            }

            logger?.debug(65536, message = "Request of an input type=$type, with result = $result, allowList=${availableInputs.value}")
        }

    private fun applicationInput() : Inputs.RequestResult.Success {
        // No permission is asked for this input; an existing instance is always returned when one
        // is present.
        var applicationInput = availableInputs.value.firstOrNull { it is ApplicationVideoInput }
        if (applicationInput == null) applicationInput = ApplicationVideoInput()
        return Inputs.RequestResult.Success(applicationInput)
    }

    private suspend fun requestCameraInput(context: Context): Inputs.RequestResult {
        // Checks run in order: preferred type, local participant restriction, then permission, so
        // a call without video is rejected before any prompt.
        if (!preferredType.value.hasVideo()) return Inputs.RequestResult.Error.PermissionDenied.InvalidPreferredType
        // Suspends until the participants flow has a local participant.
        val meUser = participants.first { it.me != null }.me!!
        if (meUser.restrictions.camera.value.usage) return Inputs.RequestResult.Error.PermissionDenied.ContactCameraUsageRestricted
        // Fast path when the device reports a camera feature and the permission is already
        // granted; no prompt is shown.
        if (hasCamera(context)) {
            var camera = availableInputs.value.firstOrNull { it is CameraVideoInput }
            if (camera == null) camera = CameraVideoInput()
            return Inputs.RequestResult.Success(camera)
        }
        // Without an activity no permission prompt can be shown, so the request is reported as
        // denied once.
        if (context !is FragmentActivity) return Inputs.RequestResult.Error.PermissionDenied.SystemAppPreference.Once

        val hasCameraPermission = context.awaitEnabled(CAMERA)
        // After a refusal, the rationale check separates a permanent denial (Forever) from a
        // single refusal (Once).
        if (!hasCameraPermission) return if (context.isCameraPermanentlyDenied()) Inputs.RequestResult.Error.PermissionDenied.SystemAppPreference.Forever
        else Inputs.RequestResult.Error.PermissionDenied.SystemAppPreference.Once

        var camera = availableInputs.value.firstOrNull { it is CameraVideoInput }
        if (camera == null) camera = CameraVideoInput()
        return Inputs.RequestResult.Success(camera)
    }

    private suspend fun requestMicrophoneInput(context: Context): Inputs.RequestResult {
        // Same order as the camera path, without a participant restriction check.
        if (!preferredType.value.hasAudio()) return Inputs.RequestResult.Error.PermissionDenied.InvalidPreferredType
        if (hasMicrophone(context)) {
            var microphone = availableInputs.value.firstOrNull { it is AudioInput }
            if (microphone == null) microphone = AudioInput()
            return Inputs.RequestResult.Success(microphone)
        }
        if (context !is FragmentActivity) return Inputs.RequestResult.Error.PermissionDenied.SystemAppPreference.Once

        val hasMicrophonePermission = context.awaitEnabled(RECORD_AUDIO)
        if (!hasMicrophonePermission) return if (context.isMicrophonePermanentlyDenied()) Inputs.RequestResult.Error.PermissionDenied.SystemAppPreference.Forever
        else Inputs.RequestResult.Error.PermissionDenied.SystemAppPreference.Once
        var microphone = availableInputs.value.firstOrNull { it is AudioInput }
        if (microphone == null) microphone = AudioInput()
        return Inputs.RequestResult.Success(microphone)
    }

    private suspend fun requestExternalCamera(activity: FragmentActivity, result: CompletableDeferred<Inputs.RequestResult>) {
        if (!preferredType.value.hasVideo()) {
            result.complete(Inputs.RequestResult.Error.PermissionDenied.InvalidPreferredType)
            return
        }
        val meUser = participants.first { it.me != null }.me!!
        if (meUser.restrictions.camera.value.usage) {
            result.complete(Inputs.RequestResult.Error.PermissionDenied.ContactCameraUsageRestricted)
            return
        }

        // The permission is asked every time here, even when it is already granted.
        val hasPermission = activity.awaitEnabled(CAMERA)
        if (!hasPermission) {
            if (activity.isCameraPermanentlyDenied()) result.complete(Inputs.RequestResult.Error.PermissionDenied.SystemAppPreference.Forever)
            else result.complete(Inputs.RequestResult.Error.PermissionDenied.SystemAppPreference.Once)
            return
        }

        // Only one USB input is handed out; a second request gets the existing one.
        val usbInput = availableInputs.value.firstOrNull { it is UsbVideoInput }
        if (usbInput != null) {
            result.complete(Inputs.RequestResult.Success(usbInput))
            return
        }

        runCatching {
            // A connector that was already created is destroyed and cleared before a listener is
            // attached.
            if (usbConnector.isCached) {
                usbConnector.value!!.destroy()
                usbConnector.value = null
            }
            usbConnector.value?.apply {
                addConnectionListener(UsbListener(activity, result))
                register()
            }
        }.onFailure { throwable ->
            logger?.warn(65536, message = "Unable to register usb connector with error: ${throwable.message}")
            result.complete(Inputs.RequestResult.Error.PermissionDenied.SystemAppPreference.Once)
        }
    }

    private suspend fun requestScreenInput(activity: FragmentActivity): Inputs.RequestResult {
        // An existing screen input is reused with its earlier projection data; the new data is
        // used only when one is created.
        val result = activity.requestEnabled("screen")
        if (!result.granted) return Inputs.RequestResult.Error.PermissionDenied.SystemAppPreference.Once
        var screen = availableInputs.value.firstOrNull { it is ScreenVideoInput }
        if (screen == null) screen = ScreenVideoInput(result.data)
        return Inputs.RequestResult.Success(screen)
    }

    private fun hasCamera(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) &&
                context.hasPermission(CAMERA)

    private fun hasMicrophone(context: Context) =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE) &&
                context.hasPermission(RECORD_AUDIO)

    /**
     * Below API 23 this is always false, so denials report Once; from API 23, no rationale after a
     * refusal is read as a permanent denial.
     */
    private fun FragmentActivity.isCameraPermanentlyDenied() =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(
            CAMERA
        )

    private fun FragmentActivity.isMicrophonePermanentlyDenied() =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(
            RECORD_AUDIO
        )

    /**
     * The listener of USB events
     *
     * @property activity The activity
     * @property result The deferred result of the input request
     */
    inner class UsbListener(private var activity: FragmentActivity?, private val result: CompletableDeferred<Inputs.RequestResult>) : OnDeviceConnectListener {
        override fun onAttach(device: UsbDevice) {
            scope.launch {
                // The activity becomes null once onDetach has seen it finishing or destroyed; the
                // request is then reported as denied once.
                val activity = this@UsbListener.activity ?: run {
                    result.complete(Inputs.RequestResult.Error.PermissionDenied.SystemAppPreference.Once)
                    return@launch
                }
                val connector = usbConnector.value ?: return@launch
                // A random suffix makes each attach a distinct input, while the device name prefix
                // lets onDetach find it again.
                val usbInput = UsbVideoInput("${device.deviceName}_${UUID.randomUUID()}", connector, device)
                // Added before connecting, so the input is listed while the connection is in
                // progress and removed again if it fails.
                availableInputs.value += usbInput
                val connected = usbInput.connect(activity)
                if (connected) result.complete(Inputs.RequestResult.Success(usbInput))
                else {
                    availableInputs.value -= usbInput
                    if (activity.isCameraPermanentlyDenied()) result.complete(Inputs.RequestResult.Error.PermissionDenied.SystemAppPreference.Forever)
                    else result.complete(Inputs.RequestResult.Error.PermissionDenied.SystemAppPreference.Once)
                }
                // CompletableDeferred ignores a second complete, so this has effect only if
                // neither branch above completed the result.
                result.complete(Inputs.RequestResult.Error.PermissionDenied.SystemAppPreference.Once)
            }
        }

        override fun onDetach(device: UsbDevice) {
            // Matches the first input whose id contains the device name, as built in onAttach.
            val usbInput = availableInputs.value.firstOrNull { it.id.contains(device.deviceName) } ?: return
            availableInputs.value -= usbInput
            // Drop the reference to a finishing or destroyed activity to avoid leaking it.
            activity?.let {
                if (it.isFinishing || it.isDestroyed) activity = null
            }
        }

        // A disconnect is handled as a detach; usbData is not read.
        override fun onDisconnect(device: UsbDevice, usbData: UsbData) {
            onDetach(device)
        }
    }
}
