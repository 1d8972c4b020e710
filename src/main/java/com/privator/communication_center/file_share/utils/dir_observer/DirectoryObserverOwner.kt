/*
 * Watches one directory for files that are moved away or deleted, and reports them through a
 * nullable callback. From Android 11 it registers a content observer on the Downloads collection,
 * driven by its own handler thread. Earlier versions start a FileObserver on the directory path
 * instead. stopObserving undoes whichever of the two was started and ends the thread.
 */
package com.privator.communication_center.file_share.utils.dir_observer

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import java.io.File
import java.lang.ref.WeakReference

internal class DirectoryObserverOwner internal constructor(context: Context, val uri: Uri, var onFileMovedOrRemoved: ((Uri) -> Unit)?) {

    /**
     * Held weakly, so a cleared context silently skips both registration and unregistration.
     */
    val contextRef: WeakReference<Context> = WeakReference(context)
    private val fileObserver: FileObserverImpl
    private val observer: DirectoryObserver
    private val thread: HandlerThread

    fun stopObserving() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            contextRef.get()?.run {
                contentResolver?.unregisterContentObserver(observer)
            }
        } else
            fileObserver.stopWatching()
        // Cleared before the thread quits, so late events invoke nothing.
        onFileMovedOrRemoved = null
        thread.quitSafely()
    }

    init {
        fileObserver = createFileObserver(uri)
        thread = HandlerThread("SupportDeleteFileObserver").also { it.start() }
        val handler = Handler(thread.looper)
        observer = DirectoryObserver(this, handler)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            contextRef.get()?.run {
                contentResolver?.registerContentObserver(MediaStore.Downloads.EXTERNAL_CONTENT_URI, true, observer)
            }
        } else {
            fileObserver.startWatching()
        }
    }

    private fun createFileObserver(uri: Uri): FileObserverImpl {
        // The File-based constructor exists only from API 29. A Uri without a path throws here.
        return if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
            FileObserverImpl(this, File(uri.path!!))
        else
            FileObserverImpl(this, uri.path!!)
    }
}
