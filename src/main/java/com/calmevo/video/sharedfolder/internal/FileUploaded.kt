package com.calmevo.video.sharedfolder.internal

import kotlinx.serialization.Serializable

/**
 * Payload of the "upload:new" call event that announces an uploaded file to the others.
 */
@Serializable
internal data class FileUploaded(
    val uri: String,
    val name: String? = null,
    val size: Long = -1L,
    val userId: String? = null,
    val id: String
)
