package com.privator.communication_center.file_share

import android.net.Uri
import java.util.Date
import java.util.UUID

/**
 * File info
 * @property id String
 * @property uri Uri
 * @property sender String
 * @property creationTime Long
 * @property size Long
 */
data class FileInfo(
        val id: String = UUID.randomUUID().toString(),
        val uri: Uri,
        val sender: String,
        val creationTime: Long = Date().time,
        val size: Long = -1L
) {
    companion object {
        /**
         * Only id, uri and sender can be set here. creationTime is taken when this is called, and
         * size keeps its -1 default.
         */
        fun create(id: String = UUID.randomUUID().toString(), uri: Uri, sender: String) = FileInfo(id, uri, sender)
    }
}
