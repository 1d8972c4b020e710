/*
 * Turns request progress callbacks into OnProgress states on the uploader's flow, first recording
 * the reported total as the file size in the ref shared with FileUploader.add.
 */
package com.privator.communication_center.file_share.upload

import com.privator.communication_center.file_share.FileInfo
import com.privator.communication_center.file_share.FileTransfer
import com.privator.communication_center.file_share.Upload
import com.privator.communication_center.file_share.network.okhttp.OkHttpInterceptor
import kotlin.jvm.internal.Ref

internal class UploadProgressListener(val uploadInfoRef: Ref.ObjectRef<FileInfo>, val fileInfo: FileInfo, val uploader: FileUploader) : OkHttpInterceptor {

    override fun reportProgress(reportProgress: Long, max: Long) {
        // Rebuilt from the original info each time, so only the size changes, e.g. max 2048 sets
        // size 2048.
        uploadInfoRef.element = FileInfo(fileInfo.id, fileInfo.uri, fileInfo.sender, fileInfo.creationTime, max)
        uploader.uploadsFlow.tryEmit(Upload(uploadInfoRef.element, FileTransfer.State.OnProgress(reportProgress)))
        uploader.configuration.logger?.info(uploader.logTag, message = "Upload in progress")
        uploader.configuration.logger?.debug(uploader.logTag, message = "Upload $reportProgress of $max")
    }
}
