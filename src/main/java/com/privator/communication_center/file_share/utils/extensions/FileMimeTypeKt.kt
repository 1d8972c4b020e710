package com.privator.communication_center.file_share.utils.extensions

import android.net.Uri
import android.webkit.MimeTypeMap
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import java.io.File

internal fun File.getMediaType(): MediaType =
    ((MimeTypeMap.getFileExtensionFromUrl(path.let(Uri::encode))
        !!.let { fileExtension ->
            MimeTypeMap
                .getSingleton()
                .getMimeTypeFromExtension(fileExtension.lowercase())
        }) ?: "image/*").toMediaType()
