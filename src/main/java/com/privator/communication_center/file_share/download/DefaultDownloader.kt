/*
 * Downloads remote files into a folder resolved from the configured output directory and reports
 * every download's state on one shared flow. Each add call launches a coroutine that creates the
 * output entry, streams the GET response into it and emits Pending, OnProgress and then Success or
 * Error. A completion handler separately reports Cancelled. Running jobs are kept by file id so
 * cancel and cancelAll can stop them. Failed and cancelled downloads have their output entry
 * deleted.
 */
package com.privator.communication_center.file_share.download

import android.content.Context
import android.net.Uri
import androidx.core.net.toUri
import com.privator.communication_center.file_share.Download
import com.privator.communication_center.file_share.FileInfo
import com.privator.communication_center.file_share.FileTransfer.State
import com.privator.communication_center.file_share.Transfer
import com.privator.communication_center.file_share.utils.extensions.delete
import com.privator.communication_center.file_share.utils.extensions.getDownloadFolderUri
import com.privator.communication_center.file_share.utils.extensions.getMimeTypeFromUrl
import com.privator.communication_center.file_share.utils.extensions.insertIntoDownloads
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * A downloader
 *
 * @property configuration Transfer.Configuration
 * @property scope Lazy<CoroutineScope>
 * @property jobs ConcurrentHashMap<String, Job>
 * @property downloads SharedFlow<Download>
 * @property transferConfiguration Download
 */
internal class DefaultDownloader(transferTransferConfiguration: Transfer.Configuration) : Downloader {

    private val configuration: Transfer.Configuration = transferTransferConfiguration
    private val scope: Lazy<CoroutineScope> = lazy(ScopeFactory)
    /**
     * Maps a FileInfo id to its running job; entries are put in add and removed by each job's
     * completion handler.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    private val logTag = 2048

    /**
     * Shared by every download. A replay of 1 gives a new collector only the latest event of any
     * download. DROP_OLDEST lets tryEmit always succeed, so a slow collector can miss intermediate
     * progress events.
     */
    private val downloadFlow = MutableSharedFlow<Download>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override val downloads: SharedFlow<Download>
        get() = downloadFlow

    override val transferConfiguration
        get() = configuration.download

    override fun add(context: Context, info: FileInfo): Download {
        configuration.logger?.info(logTag, message = "Initiating download")
        val url = info.uri.toString()
        var downloadUri = "".toUri()

        var downloadFileInfo = info
        var download = Download(downloadFileInfo, State.Pending)
        configuration.logger?.debug(logTag, message = "Download initialized $download")
        // The job starts lazily so the completion handler and the map entry exist before any work
        // runs. Otherwise a job that failed at once could remove its entry before it was put,
        // leaving a finished job in the map.
        val job = scope.value.launch(start = CoroutineStart.LAZY) {
            runCatching {
                val rootUri = context.getDownloadFolderUri(
                    configuration.download.outputDirPath
                )
                downloadUri = rootUri.insertIntoDownloads(
                    context = context,
                    fileName = url.substring(url.lastIndexOf('/') + 1),
                    mimeType = url.getMimeTypeFromUrl()
                )
                configuration.logger?.debug(logTag, message = "Created $downloadFileInfo at $downloadUri")
                downloadFlow.tryEmit(download)
                configuration.logger?.debug(logTag, message = "Building request")
                val request =
                    configuration.download.httpStack.newGetRequest(url = info.uri.toString())
                        .onProgress { progress, total ->
                            downloadFileInfo = FileInfo(
                                id = info.id,
                                uri = info.uri,
                                sender = info.sender,
                                creationTime = info.creationTime,
                                size = total
                            )
                            downloadFlow.tryEmit(
                                Download(
                                    downloadFileInfo,
                                    State.OnProgress(progress)
                                )
                            )

                            configuration.logger?.info(logTag, message = "Download in progress")
                            configuration.logger?.debug(logTag, message = "Downloaded $progress of $total")
                        }
                // A null stream becomes an exception so it takes the onFailure path, which emits
                // Error and deletes the entry.
                val outputStream = context.contentResolver.openOutputStream(downloadUri)
                    ?: throw IllegalAccessException("Could not access the file")
                request.getFile(outputStream)
            }.onSuccess {
                downloadFlow.tryEmit(
                    Download(
                        downloadFileInfo,
                        State.Success(info.id, downloadUri)
                    )
                )
                configuration.logger?.info(logTag, message = "Download successful")
                configuration.logger?.debug(logTag, message = "Download successful: $downloadFileInfo")
            }.onFailure {
                // runCatching also catches cancellation; it is left to the completion handler so a
                // cancelled download emits Cancelled and not also Error.
                if (it is CancellationException) return@onFailure
                downloadFlow.tryEmit(Download(downloadFileInfo, State.Error(it)))
                configuration.logger?.info(logTag, message = "An error occurred")
                configuration.logger?.error(logTag, message = "Error occurred: $it")
                downloadUri.delete(context)
                configuration.logger?.debug(logTag, message = "Downloaded file deleted")
            }
        }
        job.invokeOnCompletion {
            if (it is CancellationException) {
                downloadFlow.tryEmit(
                    Download(downloadFileInfo, State.Cancelled)
                )
                configuration.logger?.info(logTag, message = "Download cancelled")
                configuration.logger?.debug(logTag, message = "Download cancelled: $downloadFileInfo")
                downloadUri.delete(context)
                configuration.logger?.debug(logTag, message = "Downloaded file deleted")
            }
            // The two-argument remove drops the entry only if it still maps to this job, so a
            // later download reusing the same id keeps its entry.
            jobs.remove(info.id, job)
        }
        jobs[info.id] = job
        job.start()

        // Returned at once in Pending state, before the job has done any work.
        return download
    }

    override fun cancel(downloadId: String) {
        configuration.logger?.info(logTag, message = "Cancelling download")
        // An unknown or already finished id does nothing.
        jobs[downloadId]?.cancel()
        configuration.logger?.debug(logTag, message = "Download cancelled $downloadId")
    }

    override fun cancelAll() {
        configuration.logger?.info(logTag, message = "Cancelling all downloads")
        // Cancelling leads each job's completion handler to remove its entry, and
        // ConcurrentHashMap iteration tolerates such removals during the loop.
        jobs.forEach { it.value.cancel() }
        configuration.logger?.debug(logTag, message = "All download cancelled")
    }
}
