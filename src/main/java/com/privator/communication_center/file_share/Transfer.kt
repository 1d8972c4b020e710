package com.privator.communication_center.file_share

import com.privator.communication_center.file_share.download.DefaultDownloader
import com.privator.communication_center.file_share.download.Downloader
import com.privator.communication_center.file_share.network.okhttp.OkHttpStack
import com.privator.communication_center.file_share.network.okhttp.ProgressInterceptor
import com.privator.communication_center.file_share.upload.FileUploader
import com.privator.communication_center.file_share.upload.Uploader
import com.privator.communication_center.file_share.upload.policy.UploadPolicy
import com.calmevo.video_networking.configuration.Environment
import com.calmevo.video_networking.configuration.Region
import com.calmevo.video_utils.logging.PriorityLogger
import okhttp3.OkHttpClient

/**
 * File transfer
 *
 * @property uploader The [Uploader] to use
 * @property downloader The [Downloader] to use
 *
 */
sealed class Transfer(val uploader: Uploader, internal val downloader: Downloader) {

    /**
     * Credentials
     *
     * @property token The access token
     */
    class Credentials(val token: String)

    /**
     * Transfer configuration
     *
     * @property appId The application ID
     * @property environment The [Environment] to use
     * @property region The [Region] to use
     * @property download The [Download] configuration
     * @property upload The [Upload] configuration
     * @property httpStack The http client to use
     * @property logger The [PriorityLogger] to use
     */
    class Configuration(override val appId: String,
                        override val environment: Environment,
                        override val region: Region,
                        override val httpStack: OkHttpClient = OkHttpClient(),
                        override val logger: PriorityLogger? = null) : com.calmevo.video_networking.configuration.Configuration {

        /**
         * Built once and shared as the default stack of both Download and Upload.
         * ProgressInterceptor is added to a client derived from httpStack, not to httpStack
         * itself. These three delegates must be declared before download and upload. Those
         * initializers read them during construction, so they would otherwise still be unset.
         */
        private val mHttpStack: com.privator.communication_center.file_share.network.HttpStack by lazy { OkHttpStack(httpStack.newBuilder().addInterceptor(ProgressInterceptor()).build()) }
        /**
         * download and upload are created in the constructor. So this lazy read happens when the
         * Configuration is built. If FileTransferProvider.onCreate has not run by then, the path
         * is an empty string.
         */
        private val mUploadDirPath: String by lazy { FileTransferProvider.uploadDirPath }
        /**
         * Same timing as the upload path: read when the Configuration is built, and empty if the
         * provider has not set it.
         */
        private val mDownloadDirPath: String by lazy { FileTransferProvider.downloadDirPath }

        /**
         * Download configuration
         * @property httpStack The [com.privator.communication_center.file_share.network.HttpStack] to use
         * @property outputDirPath The directory path used to store the downloaded files
         */
        inner class Download(val httpStack: com.privator.communication_center.file_share.network.HttpStack = mHttpStack, val outputDirPath: String = mDownloadDirPath)

        /**
         * Upload configuration
         * @property httpStack The [com.privator.communication_center.file_share.network.HttpStack] to use
         * @property cacheDirPath The directory path used as upload cache
         */
        inner class Upload(val httpStack: com.privator.communication_center.file_share.network.HttpStack = mHttpStack, val cacheDirPath: String = mUploadDirPath)

        /**
         * An object used to configure the download process
         */
        var download: Download = Download()

        /**
         * An object used to configure the upload process
         */
        var upload: Upload = Upload()

        /**
         * Copies only the base networking fields. download and upload still get fresh defaults
         * built from this instance's stack and the provider paths.
         */
        constructor(configuration: com.calmevo.video_networking.configuration.Configuration) : this(configuration.appId, configuration.environment, configuration.region, configuration.httpStack, configuration.logger)

        /**
         * The endpoint url
         * @return String
         */
        override fun endpoint() = super.endpoint()
    }

    /**
     * Generic file transfer
     *
     * @param authenticator The [Credentials]
     * @param transferConfiguration The file transfer [Configuration]
     */
    class Generic(authenticator: Credentials, transferConfiguration: Configuration)
        : Transfer(FileUploader(transferConfiguration, UploadPolicy(transferConfiguration.endpoint(), "generic", authenticator.token)), DefaultDownloader(transferConfiguration))

    /**
     * File upload transfer
     *
     * @param authenticator The [Credentials]
     * @param transferConfiguration The file transfer [Configuration]
     */
    class FileUpload(authenticator: Credentials, transferConfiguration: Configuration)
        : Transfer(FileUploader(transferConfiguration, UploadPolicy(transferConfiguration.endpoint(), "file_upload", authenticator.token)), DefaultDownloader(transferConfiguration))

    /**
     * Whiteboard transfer
     *
     * @param authenticator The [Credentials]
     * @param transferConfiguration The file transfer [Configuration]
     */
    class Whiteboard(authenticator: Credentials, transferConfiguration: Configuration)
        : Transfer(FileUploader(transferConfiguration, UploadPolicy(transferConfiguration.endpoint(), "whiteboard", authenticator.token)), DefaultDownloader(transferConfiguration))

    /**
     * Snapshot transfer
     *
     * @param authenticator The [Credentials]
     * @param transferConfiguration The file transfer [Configuration]
     */
    class Snapshot(authenticator: Credentials, transferConfiguration: Configuration)
        : Transfer(FileUploader(transferConfiguration, UploadPolicy(transferConfiguration.endpoint(), "snapshot", authenticator.token)), DefaultDownloader(transferConfiguration))
}
