package com.privator.communication_center.file_share.download

import android.content.Context
import com.privator.communication_center.file_share.Download
import com.privator.communication_center.file_share.FileInfo
import com.privator.communication_center.file_share.Transfer
import kotlinx.coroutines.flow.SharedFlow

/**
 * Downloader.
 */
internal interface Downloader {

    /**
     * Downloads
     */
    val downloads: SharedFlow<Download>

    /**
     * Transfer configuration
     */
    val transferConfiguration: Transfer.Configuration.Download

    /**
     * Download file reference
     * @param context Context
     * @param info FileInfo
     * @return Download
     */
    fun add(context: Context, info: FileInfo): Download

    /**
     * Cancel a download
     * @param downloadId String
     */
    fun cancel(downloadId: String)

    /**
     * Cancel all downloads
     */
    fun cancelAll()
}
