/*
 * Answers snapshot requests that arrive as custom call events. Each request is matched to a
 * published video stream, acknowledged on the snapshot:supported event, captured as one frame,
 * written to a JPEG file and handed to an uploader. Upload results are watched separately, and
 * each terminal result is reported as a fulfilled or failed event. A shared FIFO queue of pending
 * requests links the two halves: startCapture appends to it, while upload outcomes and file-write
 * failures take from its head, so results are paired with requests by order rather than by id.
 */
package com.calmevo.video.conference.internal.comm_center.call

import android.content.Context
import android.net.Uri
import android.os.Environment
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.OnCustomEventObserver
import com.privator.communication_center.file_share.FileInfo
import com.privator.communication_center.file_share.FileTransfer
import com.privator.communication_center.file_share.Transfer
import com.calmevo.video.conference.internal.PhoneCall
import com.calmevo.video.conference.internal.core_av.me.inputs.BaseVideoInput
import com.calmevo.video.conference.internal.core_av.room.streamAdapterRegistry
import com.calmevo.video.utils.logger.logger
import com.calmevo.video_core_av.capturer.video.CaptureFrameListener
import com.calmevo.video_core_av.capturer.video.VideoFrame
import com.calmevo.video_networking.configuration.Configuration
import com.calmevo.video_utils.ContextRetainer
import java.io.File
import java.util.Date
import java.util.LinkedList
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Decoding skips unknown keys and accepts lenient JSON. Encoding writes default-valued and null
 * properties explicitly, so every outgoing payload carries all of its fields.
 */
private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    isLenient = true
    explicitNulls = true
}

/**
 * When no snapshotTransfer is passed, the default is built from hostToken, and the !! throws if
 * that token is null. The scope runs both the request handlers and the upload collector.
 */
internal fun Call.syncCalls(
    phoneCall: PhoneCall,
    configuration: Configuration,
    snapshotTransfer: Transfer = Transfer.Snapshot(
        Transfer.Credentials(hostToken!!),
        Transfer.Configuration(configuration)
    ),
    scope: CoroutineScope
) {
    // Pending requests in the order their capture started. It is shared by the event handler, the
    // capture callbacks and the upload collector below.
    val requests = LinkedList<Snapshot.Request>()
    logger?.info(targets = 16384, message = "Sync calls of Conference with communication center...")
    addCustomEventObserver(object : OnCustomEventObserver {
        override val eventNames: List<String> = listOf("snapshot:request")

        override fun onEventReceived(
            event: CustomEvent,
            success: (Any?) -> Unit,
            error: (Any?, Any?) -> Unit
        ) {
            scope.launch {
                // A payload that fails to decode is dropped without any reply.
                val request = runCatching {
                    json.decodeFromString<Snapshot.Request.Received>(event.data.toString())
                }.getOrNull() ?: return@launch

                val streamAdapters = phoneCall.streamAdapterRegistry.disconnect()
                // Picks the adapter whose publisher stream id equals the requested one. If none
                // matches, the request is ignored and no reply is sent.
                val adapter = streamAdapters.entries.firstOrNull { request.streamId == it.value.publisher?.stream?.streamId }
                    ?: return@launch
                val input = adapter.key.mutableVideo.value

                // A disabled input is reported as MUTED_VIDEO, and a missing input or enabled
                // state as NO_VIDEO. Only an enabled input goes on to capture.
                when (input?.enabled?.value) {
                    false -> return@launch this@syncCalls.sendSupportedError(
                        Snapshot.Support.Error(
                            request.streamId,
                            request.requestor,
                            Snapshot.Support.Error.Reason.MUTED_VIDEO
                        )
                    )
                    null -> return@launch this@syncCalls.sendSupportedError(
                        Snapshot.Support.Error(
                            request.streamId,
                            request.requestor,
                            Snapshot.Support.Error.Reason.NO_VIDEO
                        )
                    )
                    else -> {}
                }

                startCapture(
                    this@syncCalls,
                    requests,
                    snapshotTransfer,
                    request,
                    adapter.value.publisher!!.user.userAlias!!,
                    input
                )
            }
        }
    })
    snapshotTransfer.uploader.uploads
        // only uploads that reached a terminal state are handled
        .filter {
            it.state is FileTransfer.State.Success ||
                it.state is FileTransfer.State.Error ||
                it.state is FileTransfer.State.Cancelled
        }
        .onEach { upload ->
            when (val state = upload.state) {
                is FileTransfer.State.Success -> {
                    // The head of the queue is taken as the request this upload belongs to, and
                    // poll()!! throws if the queue is empty. After reporting, the local JPEG is
                    // deleted and any deletion failure is swallowed. Error and Cancelled both poll
                    // the head and report UPLOAD_FAILED.
                    sendRequestFulfilled(
                        requests.poll()!!,
                        state.uri.toString(),
                        state.id
                    )
                    runCatching { File(upload.info.uri.path!!).delete() }
                }
                else -> sendRequestFailed(
                    requests.poll()!!,
                    Snapshot.Response.Error.Reason.UPLOAD_FAILED
                )
            }
        }
        .launchIn(scope)
}

private fun startCapture(
    sdkCall: Call,
    requests: LinkedList<Snapshot.Request>,
    transfer: Transfer,
    request: Snapshot.Request,
    userAlias: String,
    input: BaseVideoInput
) {
    // The request is queued before it is acknowledged and captured, so it is already pending when
    // a capture or upload callback looks for it.
    requests.add(request)
    sdkCall.sendSupportedSuccess(
        Snapshot.Support.Success(
            request.streamId,
            request.requestor
        )
    )
    input.frameProvider.captureFrame(object : CaptureFrameListener {
        override fun onSuccess(image: VideoFrame) = sdkCall.saveFrame(
            ContextRetainer.context,
            requests,
            transfer,
            userAlias,
            image
        )

        override fun onError(reason: String) {
            // Removes this exact request rather than the queue head, then reports CAPTURE_FAILED
            // for it.
            requests.remove(request)
            sdkCall.sendRequestFailed(
                request,
                Snapshot.Response.Error.Reason.CAPTURE_FAILED
            )
        }
    })
}

private fun Call.saveFrame(
    context: Context,
    requests: LinkedList<Snapshot.Request>,
    transfer: Transfer,
    userAlias: String,
    videoFrame: VideoFrame
) {
    // Files go under Raw in the app-specific pictures directory, named with the current epoch
    // milliseconds.
    val directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    val filePath = "${directory?.absolutePath}/Raw/screenshot_${Date().time}.jpg"
    // If the write succeeds, the file URI is queued for upload under the publisher's alias. If it
    // fails, the head request is polled and reported as CAPTURE_FAILED, or nothing is sent when
    // the queue is already empty.
    videoFrame.writeToFile(
        filePath,
        {
            val contentUri = Uri.fromFile(it)
            transfer.addUpload(context, uri = contentUri, alias = userAlias)
        },
        {
            val request = requests.poll() ?: return@writeToFile
            sendRequestFailed(request, Snapshot.Response.Error.Reason.CAPTURE_FAILED)
        }
    )
}

/**
 * Each upload gets a fresh random UUID unless an id is given. The result is whatever uploader.add
 * returns.
 */
private fun Transfer.addUpload(
    context: Context,
    id: String = UUID.randomUUID().toString(),
    uri: Uri,
    alias: String,
) = uploader.add(context, FileInfo.create(id, uri, alias))

/**
 * Sends the uploaded file's URI and upload id, together with the request's stream id and
 * requestor, on snapshot:request:fulfilled.
 */
private fun Call.sendRequestFulfilled(request: Snapshot, uri: String, id: String) {
    val success = Snapshot.Response.Success(request.streamId, request.requestor, uri, id)
    val data = json.encodeToString(success)
    val event = CustomEvent("snapshot:request:fulfilled", data)
    sendCustomEvent(event)
}

/**
 * Sends the request's stream id, requestor and failure reason on snapshot:request:failed.
 */
private fun Call.sendRequestFailed(request: Snapshot, reason: Snapshot.Response.Error.Reason) {
    val success = Snapshot.Response.Error(request.streamId, request.requestor, reason)
    val data = json.encodeToString(success)
    val event = CustomEvent("snapshot:request:failed", data)
    sendCustomEvent(event)
}

/**
 * Both support replies use the snapshot:supported event name, so a receiver can tell them apart
 * only by the encoded payload.
 */
private fun Call.sendSupportedError(error: Snapshot.Support.Error) {
    val data = json.encodeToString(error)
    val event = CustomEvent("snapshot:supported", data)
    sendCustomEvent(event)
}

private fun Call.sendSupportedSuccess(success: Snapshot.Support.Success) {
    val data = json.encodeToString(success)
    val event = CustomEvent("snapshot:supported", data)
    sendCustomEvent(event)
}
