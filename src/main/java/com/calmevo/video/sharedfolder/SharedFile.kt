package com.calmevo.video.sharedfolder

import android.net.Uri
import com.calmevo.video.Participant
import kotlinx.coroutines.flow.StateFlow

/**
 * A file of the shared folder, with the participant who shares it and its transfer state.
 */
interface SharedFile {

    val id: String

    val uri: Uri

    val name: String?

    val size: Long

    val sender: Participant

    val state: StateFlow<State>

    sealed class State {

        object Pending : State()

        data class InProgress(val progress: Long) : State()

        data class Success(val id: String, val uri: Uri) : State()

        data class Error(val throwable: Throwable) : State()

        object Cancelled : State()
    }
}
