/*
 * Moves files into and out of shared Downloads storage through Uris. insertIntoDownloads takes a
 * folder Uri like the one getDownloadFolderUri returns and gives back a Uri to write to.
 * getContentType and delete accept both content and file Uris, and copyTo streams bytes between
 * two Uris. Only insertIntoDownloads throws; the others turn failures into null, false or nothing.
 */
package com.privator.communication_center.file_share.utils.extensions

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toFile
import java.io.File
import java.io.IOException

internal fun Uri.insertIntoDownloads(
    context: Context,
    fileName: String,
    mimeType: String
) =
    run {
        // On API 30 and up, MediaStore creates the entry and returns its content Uri, or null,
        // which the elvis below turns into an IOException.
        if (Build.VERSION.SDK_INT >= 30) {
            val contentValues = ContentValues()
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            contentValues.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                encodedPath
            )
            context.contentResolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues
            )
        } else {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) throw IOException("No Write Permission")
            val authority = "${context.packageName}.com.privator.communication_center.file_share.provider"
            // The file is built from the folder path and the name but not created here; it is only
            // scanned and wrapped as a FileProvider Uri.
            val file = File(encodedPath, fileName)
            MediaScannerConnection.scanFile(context, arrayOf(file.path), null, null)
            FileProvider.getUriForFile(context, authority, file)
        }
    } ?: throw IOException("Unable to access download directory")

internal fun Uri.getContentType(context: Context) = runCatching {
    if (scheme == ContentResolver.SCHEME_CONTENT) {
        context.applicationContext.contentResolver.getType(this)
    } else MimeTypeMap.getFileExtensionFromUrl(this.toString())!!.let { fileExtension ->
        MimeTypeMap
            .getSingleton()
            .getMimeTypeFromExtension(fileExtension.lowercase())
    }
}.getOrNull()

internal fun Uri.delete(context: Context) {
    runCatching {
        // Content Uris go through the resolver, and every other Uri is treated as a file Uri;
        // toFile throws for other schemes, and runCatching absorbs that.
        if (scheme == ContentResolver.SCHEME_CONTENT)
            context.contentResolver.delete(this, null, null) == 1
        else toFile().let { file -> file.exists() && file.delete() }
    }.getOrNull()
}

internal fun Uri.copyTo(context: Context, destination: Uri): Boolean = runCatching {
    context.contentResolver.let { contentResolver ->
        contentResolver.openInputStream(this)?.use { input ->
            contentResolver.openOutputStream(destination)?.use { output -> input.copyTo(output) }
        }
    }
    // True means no exception was thrown: a null input or output stream skips the copy and still
    // yields true, while both opened streams are closed by use.
    true
}.getOrDefault(false)
