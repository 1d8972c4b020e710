package com.calmevo.video.sharedfolder.internal

import android.net.Uri
import com.calmevo.video.Participant
import com.calmevo.video.sharedfolder.SharedFile
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A file of the shared folder (or a whiteboard media file); it starts Pending, which queues its
 * upload (own files) or download (files of others).
 */
internal data class FileUpload(
    override val uri: Uri,
    override val size: Long = -1L,
    override val sender: Participant,
    override val name: String? = null,
    override val id: String = UUID.randomUUID().toString()
) : SharedFile {

    override val state: MutableStateFlow<SharedFile.State> = MutableStateFlow(SharedFile.State.Pending)
}
