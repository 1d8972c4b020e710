package com.calmevo.video

import ae.p_2
import android.util.Log
import com.calmevo.video.collaboration.internal.CalmevoCollaboration
import com.calmevo.video.conference.Conference
import com.calmevo.video.configuration.Configuration
import com.calmevo.video.conversation.Conversation
import com.calmevo.video.utils.logger.setLogger
import com.calmevo.video_utils.IntegrationInfo
import vg.u0_2
import yg.j0_2

interface Collaboration {

    val state: j0_2

    val configuration: Configuration

    val synchronization: j0_2

    val connectedUser: j0_2

    val company: Company

    val contacts: Contacts

    val conference: Conference

    val conversation: Conversation

    companion object {

        /**
         * Creates a Collaboration instance with the given configuration.
         */
        fun create(configuration: Configuration): Collaboration {
            // The instance is built before the configured logger is installed, and integration
            // info is then logged once per created instance at verbose level.
            val collaboration = CalmevoCollaboration(configuration)
            setLogger(configuration.logger)
            Log.v("Collaboration", IntegrationInfo.libInfo.toString())
            return collaboration
        }
    }

    fun connect(userId: String, accessTokenProvider: p_2): u0_2

    fun connect(accessLink: String): u0_2

    /**
     * force defaults to false, so callers must opt in to a forced disconnect.
     */
    fun disconnect(force: Boolean = false)
}
