/*
 * Declares the library's public entry point: one object exposing connection state, sync progress,
 * the connected user, company data, contacts, conference and conversation. Callers build it with
 * create, which also installs the configuration's logger globally and logs library info. They then
 * connect with a user id and token callback or with an access link, and later call disconnect.
 */
package com.calmevo.video

import android.util.Log
import com.calmevo.video.collaboration.internal.CalmevoCollaboration
import com.calmevo.video.conference.Conference
import com.calmevo.video.configuration.Configuration
import com.calmevo.video.conversation.Conversation
import com.calmevo.video.utils.logger.logger
import com.calmevo.video_utils.IntegrationInfo
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow
import java.util.Date

interface Collaboration {

    val state: StateFlow<State>

    val configuration: Configuration

    val synchronization: StateFlow<Synchronization>

    val connectedUser: StateFlow<User?>

    val company: Company

    val contacts: Contacts

    val conference: Conference

    val conversation: Conversation

    companion object {

        /**
         * Creates a Collaboration instance with the given configuration.
         */
        fun create(configuration: Configuration): Collaboration {
            val collaboration = CalmevoCollaboration(configuration)
            // The global logger is set only after construction, so it is not yet this
            // configuration's logger while CalmevoCollaboration is being built.
            logger = configuration.logger
            Log.v("Collaboration", IntegrationInfo.libInfo.toString())
            return collaboration
        }
    }

    fun connect(userId: String, accessTokenProvider: suspend (Date) -> Result<String>): Deferred<User>

    fun connect(accessLink: String): Deferred<User>

    fun disconnect(force: Boolean = false)
}
