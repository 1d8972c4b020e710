package com.privator.communication_center.file_share

import android.net.Uri

/**
 * Transfer info
 * @property info FileInfo
 * @property state State
 */
sealed interface FileTransfer {

    /**
     * Transfer info
     * @property info FileInfo
     */
    val info: FileInfo

    /**
     * Transfer state
     */
    val state: State

    /**
     * Transfer state
     */
    sealed class State {
        /**
         * Transfer pending state
         */
        object Pending : State()

        /**
         * Transfer in progress state
         * @property progress Long
         */
        data class OnProgress(val progress: Long) : State()

        /**
         * Transfer success state
         * @property id String
         * @property uri Uri
         */
        data class Success(val id: String, val uri: Uri) : State()

        /**
         * Transfer error state
         * @property throwable Throwable
         */
        data class Error(val throwable: Throwable) : State()

        /**
         * Transfer cancelled state
         */
        object Cancelled : State()
    }
}
