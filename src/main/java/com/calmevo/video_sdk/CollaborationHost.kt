package com.calmevo.video_sdk

import android.app.Activity
import com.calmevo.video.Collaboration
import com.calmevo.video_common_ui.CollaborationViewModel

/**
 * Implemented by the host application: it hands the sdk's call, chat and terms screens its
 * collaboration.
 */
interface CollaborationHost {
    val collaboration: Collaboration
}

/**
 * The configuration an sdk screen's view model is made with: the host's conference and conversation.
 */
internal fun Activity.collaborationConfiguration(): suspend () -> CollaborationViewModel.Configuration = {
    val collaboration = (application as CollaborationHost).collaboration
    CollaborationViewModel.Configuration(collaboration.conference, collaboration.conversation)
}
