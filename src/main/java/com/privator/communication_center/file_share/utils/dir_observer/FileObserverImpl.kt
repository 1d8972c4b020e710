/*
 * Filters raw events down to moves away and deletions, then turns the affected child into a
 * FileProvider URI for the owner's callback.
 */
package com.privator.communication_center.file_share.utils.dir_observer

import android.net.Uri
import android.os.FileObserver
import androidx.core.content.FileProvider
import java.io.File

internal class FileObserverImpl : FileObserver {

    private val owner: DirectoryObserverOwner

    internal constructor(owner: DirectoryObserverOwner, file: File) : super(file, ALL_EVENTS) {
        this.owner = owner
    }

    internal constructor(owner: DirectoryObserverOwner, path: String) : super(path, ALL_EVENTS) {
        this.owner = owner
        // Created and discarded, the instance is not kept
        File(path)
    }

    override fun onEvent(event: Int, path: String?) {
        val context = owner.contextRef.get()
        // Masking with ALL_EVENTS drops high flag bits, so only the event code is compared.
        if (!listOf(MOVED_FROM, DELETE, MOVE_SELF, DELETE_SELF).contains(event and ALL_EVENTS))
            return
        if (path == null || context == null)
            return
        // The authority is the package name plus a fixed suffix, and the relative event path is
        // appended to the watched directory.
        val uri: Uri = FileProvider.getUriForFile(context, context.packageName + ".com.privator.communication_center.file_share.provider", File(owner.uri.path + "/$path"))
        owner.onFileMovedOrRemoved?.invoke(uri)
    }
}
