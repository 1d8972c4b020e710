/*
 * Gives the app's display label and a Uri naming a download subfolder, built differently by API
 * level.
 */
package com.privator.communication_center.file_share.utils.extensions

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import java.io.File

internal fun Context.getAppName() =
    applicationInfo.loadLabel(packageManager).toString()

internal fun Context.getDownloadFolderUri(folder: String) =
    if (Build.VERSION.SDK_INT >= 30) {
        // This gives only a relative path and creates no directory; insertIntoDownloads reads it
        // back through encodedPath as the MediaStore RELATIVE_PATH.
        Uri.parse(Environment.DIRECTORY_DOWNLOADS + File.separator + folder)
    } else {
        val defaultAppFolder = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            folder
        )
        if (!defaultAppFolder.exists()) defaultAppFolder.mkdirs()
        Uri.parse(defaultAppFolder.path)
    }
