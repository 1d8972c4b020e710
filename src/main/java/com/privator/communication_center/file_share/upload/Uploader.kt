package com.privator.communication_center.file_share.upload

import android.content.Context
import com.privator.communication_center.file_share.FileInfo
import com.privator.communication_center.file_share.Transfer
import com.privator.communication_center.file_share.Upload
import kotlinx.coroutines.flow.SharedFlow

/**
 * Contract for a file uploader
 */
interface Uploader {

    /**
     * Starts an upload
     *
     * @param context the context
     * @param info the file info
     * @return an [Upload]
     */
    fun add(context: Context, info: FileInfo): Upload

    /**
     * Cancels the upload
     *
     * @param uploadId the upload id
     */
    fun cancel(uploadId: String)

    /**
     * Cancel all uploads
     */
    fun cancelAll()

    /**
     * Upload configuration
     */
    val transferConfiguration: Transfer.Configuration.Upload

    /**
     * Flow of uploads states
     */
    val uploads: SharedFlow<Upload>
}
