package com.calmevo.video_extension_virtual_background.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.calmevo.video_utils.ContextRetainer
import java.io.IOException

/**
 * Decodes the image behind a content, file or resource Uri; null when it can't be opened or decoded.
 */
object UriBitmapLoader {
    fun load(uri: Uri): Bitmap? = try {
        ContextRetainer.context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    } catch (e: IOException) {
        null
    }
}
