/*
 * Pairs a file's metadata with its current transfer state for uploads.
 */
package com.privator.communication_center.file_share

data class Upload(override val info: FileInfo, override val state: FileTransfer.State) : FileTransfer
