/*
 * Holds one call's whiteboard state: the current view, an event stream that replays its latest
 * event, a load state and a queue of media uploads. load records its options and moves the state
 * to Loading, and addMediaFile checks those options and needs a local participant before it queues
 * an upload.
 */
package com.calmevo.video.whiteboard.internal

import android.net.Uri
import com.calmevo.video.Participants
import com.calmevo.video.sharedfolder.internal.FileUpload
import com.calmevo.video.whiteboard.Whiteboard
import com.calmevo.video.whiteboard.WhiteboardView
import com.calmevo.video_utils.MutableSharedStateFlow
import java.util.LinkedList
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class DefaultWhiteboard(override val participants: StateFlow<Participants>) :
    Whiteboard {

    override val view = MutableStateFlow<WhiteboardView?>(null)

    override val events = MutableSharedFlow<Whiteboard.Event>(replay = 1)

    override val state = MutableSharedStateFlow<Whiteboard.State>(Whiteboard.State.Unloaded)

    val mediaFiles = LinkedList<FileUpload>()

    // Set to true once a media file has been queued
    val uploading = MutableSharedStateFlow(false)

    private var _loadOptions: Whiteboard.LoadOptions = Whiteboard.LoadOptions()

    val loadOptions get() = _loadOptions

    override fun addMediaFile(uri: Uri): Result<FileUpload> {
        // Reads the options from the last accepted load, or the defaults before any load; a
        // failure leaves mediaFiles and uploading unchanged.
        if (_loadOptions.mode is Whiteboard.LoadOptions.Mode.ViewOnly) return Result.failure(Throwable("Whiteboard is in view only mode"))
        val me = participants.value.me
            ?: return Result.failure(Throwable("Can't upload media file if user is not defined"))
        val mediaFile = FileUpload(uri = uri, sender = me)
        mediaFiles.add(mediaFile)
        uploading.value = true
        return Result.success(mediaFile)
    }

    override fun load(options: Whiteboard.LoadOptions) {
        // Calls made while Loading or Loaded are ignored, so their options are dropped; unload
        // returns the state to Unloaded, and the next load sets new options.
        if (state.value is Whiteboard.State.Loading || state.value is Whiteboard.State.Loaded) return
        _loadOptions = options
        state.value = Whiteboard.State.Loading
    }

    override fun unload() {
        state.value = Whiteboard.State.Unloaded
    }
}
