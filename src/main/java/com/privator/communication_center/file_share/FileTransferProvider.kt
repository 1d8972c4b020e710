/*
 * Sets shared directory paths when the system creates this provider, and Transfer.Configuration
 * reads them lazily on first use.
 */
package com.privator.communication_center.file_share

import androidx.core.content.FileProvider
import com.privator.communication_center.file_share.utils.extensions.getAppName

/**
 * Preliminary initializations for the file transfer process
 *
 */
internal class FileTransferProvider : FileProvider() {

    companion object {
        /**
         * Download directory path
         */
        var downloadDirPath: String = ""
            internal set

        /**
         * Upload directory path
         */
        var uploadDirPath: String = ""
            internal set
    }

    override fun onCreate(): Boolean {
        // With no context, both paths keep their empty defaults and only the base setup runs.
        val context = context ?: return super.onCreate()
        downloadDirPath = context.getAppName()
        uploadDirPath = context.cacheDir.path
        return super.onCreate()
    }
}
