/*
 * Copies the file behind a URI into the cache directory under a random name, fetches an upload
 * policy, and posts the copy as a multipart request, publishing each step as an Upload state on
 * one shared flow. add returns a Pending upload at once, then runs the work in a lazily started
 * coroutine whose Job is kept in activeUploads under the file id. cancel and cancelAll cancel
 * those jobs, and the completion handler emits Cancelled and drops the entry. Progress arrives
 * through UploadProgressListener, which shares the uploadInfoRef ref with add and emits on the
 * same flow.
 */
package com.privator.communication_center.file_share.upload

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.net.toFile
import androidx.core.net.toUri
import com.privator.communication_center.file_share.FileInfo
import com.privator.communication_center.file_share.FileTransfer.State
import com.privator.communication_center.file_share.Transfer
import com.privator.communication_center.file_share.Upload
import com.privator.communication_center.file_share.network.HttpMultipartRequest
import com.privator.communication_center.file_share.upload.policy.AmazonTransferPolicy
import com.privator.communication_center.file_share.upload.policy.UploadPolicy
import com.privator.communication_center.file_share.utils.extensions.copyTo
import com.privator.communication_center.file_share.utils.extensions.getContentType
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * Class responsible for handling the uploads of files
 */
internal class FileUploader(transferTransferConfiguration: Transfer.Configuration, private val policyProvider: UploadPolicy) : Uploader {

    internal val configuration: Transfer.Configuration = transferTransferConfiguration

    /**
     * SupervisorJob keeps one failing upload from cancelling the scope and with it every other
     * running upload.
     */
    private val scope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    internal val logTag = 1024

    /**
     * Maps a file id to the job uploading it; the completion handler removes the entry.
     */
    private val activeUploads = ConcurrentHashMap<String, Job>()

    /**
     * Hot flow of uploads
     */
    internal val uploadsFlow: MutableSharedFlow<Upload> = MutableSharedFlow(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * Build a multipart request
     *
     * @param policy the policy to use
     * @param file the file to upload
     * @param fileSuffix the file suffix
     * @return an [HttpMultipartRequest]
     */
    private fun buildRequest(policy: AmazonTransferPolicy, file: File, fileSuffix: String) = configuration.upload.httpStack.newPostMultipartRequest(policy.endpoint, file, false)
        .addDataPart("key", "${policy.key}.$fileSuffix")
        .addDataPart("Policy", policy.policy).also { request -> policy.headers.forEach { request.addDataPart(it.key, it.value) } }

    /**
     * Starts an upload
     *
     * @param context the context
     * @param info the file info
     * @return an [Upload]
     */
    override fun add(context: Context, info: FileInfo): Upload {
        configuration.logger?.info(logTag, message = "Initiating upload")
        // A random UUID name keeps concurrent uploads from writing to the same cache file.
        val file = File(configuration.upload.cacheDirPath, UUID.randomUUID().toString())
        // The suffix is the MIME subtype, so "image/png" gives "png"; an unknown type or any
        // exception yields null, which later fails the job before any network call.
        val fileSuffix = kotlin.runCatching { info.uri.getContentType(context)?.toMediaTypeOrNull()?.subtype }.getOrNull()
        // The size is -1 when it cannot be read: a non-content URI whose file does not exist, or
        // any exception from the query, such as a null cursor or a missing SIZE column.
        val size = kotlin.runCatching {
            if (info.uri.scheme != ContentResolver.SCHEME_CONTENT) {
                info.uri.toFile().takeIf { it.exists() }?.length() ?: -1L
            } else {
                context.contentResolver.query(info.uri, null, null, null, null).use {
                    val cursor = it!!
                    val sizeIndex = cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)
                    cursor.moveToFirst()
                    cursor.getLong(sizeIndex)
                }
            }
        }.getOrDefault(-1L)
        // A ref, so the progress listener can replace the FileInfo with the size the request
        // reports and the later Success, Error and Cancelled states carry that size.
        val uploadInfoRef = Ref.ObjectRef<FileInfo>().apply { element = FileInfo(info.id, info.uri, info.sender, info.creationTime, size) }
        val upload = Upload(uploadInfoRef.element, State.Pending)
        configuration.logger?.debug(logTag, message = "Upload initialized $upload")
        val policyRef: Ref.ObjectRef<AmazonTransferPolicy?> = Ref.ObjectRef()
        // Started lazily so the job is stored in activeUploads and has its completion handler
        // before it can run.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            val result = kotlin.runCatching {
                val copied = info.uri.copyTo(context, file.toUri())
                configuration.logger?.debug(logTag, message = "File copied in the cache")
                // Throwing here sends a failed copy or a missing suffix to onFailure, which
                // deletes the cache file and emits Error.
                if (!copied || fileSuffix.isNullOrBlank())
                    throw FileNotFoundException()

                val policy = policyProvider.getPolicy(configuration.upload.httpStack)
                // Kept outside runCatching so onSuccess can read it; success implies this line
                // ran.
                policyRef.element = policy
                configuration.logger?.debug(logTag, message = "Policy downloaded $policy")
                // tryEmit cannot fail on a flow with DROP_OLDEST, so a slow collector loses older
                // states instead of blocking the upload.
                kotlin.run { uploadsFlow.tryEmit(upload) }
                configuration.logger?.debug(logTag, message = "Building request")
                // The listener is attached before getResponse, so OnProgress states are emitted
                // while the body is sent.
                buildRequest(policy, file, fileSuffix).onProgress(UploadProgressListener(uploadInfoRef, info, this@FileUploader)).getResponse()
            }
            result.onSuccess {
                val policy = policyRef.element!!
                // The final URL adds the same suffix used in the key, e.g. completeUrl ".../abc"
                // and suffix "png" give ".../abc.png".
                val uploadState = State.Success(policy.userUploadId, Uri.parse("${policy.completeUrl}.$fileSuffix"))
                uploadsFlow.tryEmit(Upload(uploadInfoRef.element, uploadState))
                configuration.logger?.info(logTag, message = "Upload successful")
                configuration.logger?.debug(logTag, message = "Upload successful: ${uploadInfoRef.element}")
            }
            result.onFailure {
                file.delete()
                // runCatching also catches the CancellationException from a cancelled job;
                // returning here leaves reporting Cancelled to the completion handler alone.
                if (it is CancellationException) return@onFailure
                uploadsFlow.tryEmit(Upload(uploadInfoRef.element, State.Error(it)))
                configuration.logger?.info(logTag, message = "An error occurred")
                configuration.logger?.error(logTag, message = "Error occurred: $it")
            }
        }
        // Runs however the job ends, including a cancel before the body starts; a cancelled job
        // completes with a CancellationException.
        job.invokeOnCompletion {
            if (it is CancellationException) {
                uploadsFlow.tryEmit(Upload(uploadInfoRef.element, State.Cancelled))
                configuration.logger?.info(logTag, message = "Upload cancelled")
                configuration.logger?.debug(logTag, message = "Upload cancelled: ${uploadInfoRef.element}")
            }
            // Removes only this job's entry, not a newer upload's with the same id.
            activeUploads.remove(info.id, job)
        }
        // Stored before start, replacing any entry already held under the same id.
        activeUploads[info.id] = job
        job.start()
        // Only the Pending snapshot is returned; every later state arrives through uploads.
        return upload
    }

    /**
     * Cancels the upload
     *
     * @param uploadId the upload id
     */
    override fun cancel(uploadId: String) {
        configuration.logger?.info(logTag, message = "Cancelling upload")
        // Ids that are unknown or already finished find no entry and are ignored.
        activeUploads[uploadId]?.cancel()
        configuration.logger?.debug(logTag, message = "Upload cancelled $uploadId")
    }

    /**
     * Cancels all uploads
     */
    override fun cancelAll() {
        configuration.logger?.info(logTag, message = "Cancelling all uploads")
        // The concurrent map's view tolerates jobs removing themselves while this loop runs.
        activeUploads.values.forEach { it.cancel() }
        configuration.logger?.debug(logTag, message = "All uploads cancelled")
    }

    /**
     * The upload transfer configuration
     */
    override val transferConfiguration: Transfer.Configuration.Upload
        get() = configuration.upload

    /**
     * The uploads flow
     */
    override val uploads: SharedFlow<Upload>
        get() = uploadsFlow
}
