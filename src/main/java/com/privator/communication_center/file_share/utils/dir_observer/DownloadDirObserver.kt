/*
 * Watches a named subfolder of the downloads location, resolved through getDownloadFolderUri, for
 * files moved away or deleted, and passes their URIs to the callback until destroy stops
 * observing.
 */
package com.privator.communication_center.file_share.utils.dir_observer

import android.content.Context
import android.net.Uri
import com.privator.communication_center.file_share.utils.extensions.getDownloadFolderUri

class DownloadDirObserver(context: Context, dirPath: String, private var onFileMovedOrRemoved: ((Uri) -> Unit)?) {

    private val fileObserver: DirectoryObserverOwner = DirectoryObserverOwner(context, context.getDownloadFolderUri(dirPath), onFileMovedOrRemoved)

    fun destroy() {
        this.onFileMovedOrRemoved = null
        fileObserver.stopObserving()
    }
}
