/*
 * Pairs a file's metadata with its current transfer state for downloads.
 */
package com.privator.communication_center.file_share

data class Download(override val info: FileInfo, override val state: FileTransfer.State) : FileTransfer
