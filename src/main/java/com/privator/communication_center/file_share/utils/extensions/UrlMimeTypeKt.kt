/*
 * Looks up a MIME type from a URL string's extension and returns an empty string when none is
 * known.
 */
package com.privator.communication_center.file_share.utils.extensions

import android.webkit.MimeTypeMap

internal fun String.getMimeTypeFromUrl() =
    MimeTypeMap.getFileExtensionFromUrl(this)?.let { fileExtension ->
        MimeTypeMap
            .getSingleton()
            .getMimeTypeFromExtension(fileExtension.lowercase())
    } ?: ""
