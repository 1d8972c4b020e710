/*
 * Keeps a call's shared folder in step with the file transfer service and with the other
 * participants. Incoming "upload:new" custom events become new entries in the folder's file list.
 * Each new entry is watched, and whenever it is Pending it is queued for download or upload.
 * Progress from both queues is copied into the matching file's state. A finished upload is
 * announced back to the call as "upload:new".
 */
package com.calmevo.video.sharedfolder.internal

import android.net.Uri
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.OnCustomEventObserver
import com.privator.communication_center.file_share.FileInfo
import com.privator.communication_center.file_share.FileTransfer
import com.privator.communication_center.file_share.Transfer
import com.calmevo.video.conference.internal.PhoneCall
import com.calmevo.video.conference.internal.PhoneCallParticipants
import com.calmevo.video.sharedfolder.SharedFile
import com.calmevo.video_networking.configuration.Configuration
import com.calmevo.video_utils.ContextRetainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Incoming event payloads may carry extra keys or loose JSON, so unknown keys are ignored and
 * lenient parsing is on; defaults and nulls are always written on encode.
 */
internal val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = true
    isLenient = true
}

/**
 * Keeps the call's shared folder in sync: files announced through "upload:new" events are added,
 * transfer states are mirrored into the files, pending files are queued for download or upload,
 * and finished uploads are announced to the other participants.
 */
internal fun Call.syncFiles(
    phoneCall: PhoneCall,
    configuration: Configuration,
    transfer: Transfer = Transfer.FileUpload(
        Transfer.Credentials(hostToken!!),
        Transfer.Configuration(configuration)
    ),
    scope: CoroutineScope
) {
    // Requires the local participant to be known before syncing starts; the non-null assertion
    // throws otherwise.
    val callParticipants = (phoneCall.callParticipants.value as PhoneCallParticipants)
    val self = callParticipants.me!!
    val selfUserId = self.userId
    val sharedFolder = phoneCall.callSharedFolder
    addCustomEventObserver(object : OnCustomEventObserver {
        override val eventNames: List<String> = listOf("upload:new")

        override fun onEventReceived(
            event: CustomEvent,
            success: (Any?) -> Unit,
            error: (Any?, Any?) -> Unit
        ) {
            // A malformed or undecodable event is dropped silently instead of breaking the
            // observer.
            runCatching {
                val data = "${event.data}"
                val fileUploaded = json.decodeFromString<FileUploaded>(data)
                // Outgoing announcements set both userId and id to the sender, so either field
                // identifies them; userId wins when present.
                val senderId = fileUploaded.userId ?: fileUploaded.id
                // Only other participants are searched, so our own echoed announcement or an
                // unknown sender adds nothing.
                val sender = sharedFolder.participants.value.others.find { it.userId == senderId }
                if (sender != null) {
                    // Assigning a new list makes the files flow emit, which lets the watcher below
                    // pick up the entry.
                    sharedFolder.files.value += FileUpload(
                        uri = Uri.parse(fileUploaded.uri),
                        size = fileUploaded.size,
                        sender = sender,
                        name = fileUploaded.name
                    )
                }
            }
        }
    })

    // Transfer updates for ids not in the folder are ignored.
    transfer.downloader.downloads.onEach { download ->
        val file = sharedFolder.files.value.find { file -> download.info.id == file.id } ?: return@onEach
        file.state.value = download.state.toSharedFileState()
    }.launchIn(scope)

    transfer.uploader.uploads.onEach { transfer ->
        val file = sharedFolder.files.value.find { file -> transfer.info.id == file.id } ?: return@onEach
        file.state.value = transfer.state.toSharedFileState()

        val state = transfer.state
        // Only a successful upload is announced, carrying the remote uri that receivers parse into
        // their own entry.
        if (state is FileTransfer.State.Success) {
            val fileUploaded = FileUploaded(
                uri = state.uri.toString(),
                name = file.name,
                size = file.size,
                userId = selfUserId,
                id = selfUserId
            )
            sendCustomEvent(CustomEvent("upload:new", json.encodeToString(fileUploaded)))
        }
    }.launchIn(scope)

    // The files flow re-emits the whole list on every change, so this set keeps each file id to a
    // single pending watcher. Without it, one file could be queued several times.
    val watchedFileIds = HashSet<String>()
    sharedFolder.files.onEach { files ->
        files.forEach { file ->
            if (!watchedFileIds.add(file.id)) return@forEach
            // Files sent by others are downloaded, own files are uploaded
            file.state.filter { it is SharedFile.State.Pending }.onEach {
                val fileInfo = FileInfo.create(file.id, file.uri, file.sender.userId)
                // Files from others are downloaded; our own files are uploaded.
                if (file.sender.userId != selfUserId) {
                    transfer.downloader.add(ContextRetainer.context, fileInfo)
                } else {
                    transfer.uploader.add(ContextRetainer.context, fileInfo)
                }
            }.launchIn(scope)
        }
    }.launchIn(scope)
}

/**
 * Maps each transfer state to its shared-file counterpart, passing through progress, the error
 * throwable, or the id and uri on success.
 */
internal fun FileTransfer.State.toSharedFileState(): SharedFile.State = when (this) {
    is FileTransfer.State.Pending -> SharedFile.State.Pending
    is FileTransfer.State.OnProgress -> SharedFile.State.InProgress(progress)
    is FileTransfer.State.Success -> SharedFile.State.Success(id, uri)
    is FileTransfer.State.Error -> SharedFile.State.Error(throwable)
    is FileTransfer.State.Cancelled -> SharedFile.State.Cancelled
}
