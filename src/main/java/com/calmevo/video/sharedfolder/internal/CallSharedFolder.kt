/*
 * Holds the call's shared-folder files as FileUpload items in a MutableStateFlow that starts
 * empty, exposed as the read-only SharedFolder files.
 */
package com.calmevo.video.sharedfolder.internal

import com.calmevo.video.conference.internal.PhoneCallParticipants
import com.calmevo.video.sharedfolder.SharedFolder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class CallSharedFolder(val participants: StateFlow<PhoneCallParticipants>) : SharedFolder {

    override val files: MutableStateFlow<List<FileUpload>> = MutableStateFlow(emptyList())
}
