package com.calmevo.video_common_ui

import androidx.lifecycle.ViewModel
import com.calmevo.video.conference.Conference
import com.calmevo.video.conversation.Conversation

/**
 * View model of a collaboration screen.
 */
abstract class CollaborationViewModel : ViewModel() {

    /**
     * What a screen's view model is configured with: the collaboration's conference and
     * conversation.
     */
    data class Configuration(val conference: Conference, val conversation: Conversation)
}
