package com.privator.communication_center.session

import com.privator.communication_center.networking.models.Terms
import com.privator.communication_center.utils.logging.CALL_CLIENT
import com.calmevo.video_networking.connector.Connector
import com.calmevo.video_networking.connector.ConnectedUser
import com.calmevo.video_utils.MutableSharedStateFlow
import com.calmevo.video_utils.logging.PriorityLogger
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Implements the [SessionConnectionHandler] for a session reached through an access link.
 * The [AccessLinkSession] is used to keep the [Connector] state, the connection terms to be
 * agreed and the [ConnectedUser].
 *
 * @property accessLink the access link of the session
 * @property state the connector state
 * @property logger optional logger of the state changes
 * @constructor Creates a new instance of the [AccessLinkSession]
 */
internal data class AccessLinkSession(
    val accessLink: String,
    val state: MutableSharedStateFlow<Connector.State>,
    val logger: PriorityLogger? = null
) : SessionConnectionHandler {

    private val connectedUser: MutableStateFlow<ConnectedUser?> = MutableStateFlow(null)
    private var terms: Connector.State.Connecting.TermsAgreementRequired.ConnectionTerms? = null
    override fun getConnectionTerms() = terms
    override fun setConnectionTerms(value: Connector.State.Connecting.TermsAgreementRequired.ConnectionTerms?) {
            terms = value
        }

    override fun getConnectedUser(): MutableStateFlow<ConnectedUser?> = connectedUser

    override fun clearSession() {
        // Writes only when the state is not already Disconnected, so an existing Disconnected
        // reason is kept; the log still runs either way.
        if (state.value !is Connector.State.Disconnected) state.value = Connector.State.Disconnected
        logger?.debug(CALL_CLIENT, message = "Changed state to: ${state.value}")
        // Stored terms are dropped so they are not still held after the session is cleared.
        connectionTerms = null
    }

    override fun onDisconnected(reason: Connector.State.Disconnected) {
        state.value = reason
        logger?.error(CALL_CLIENT, message = "Changed state to: ${state.value}")
    }

    override fun setConnected(connectedUserId: String) {
        // The user is set before the state becomes Connected, so anything reacting to Connected
        // already finds the user.
        connectedUser.value = CallClientConnectedUser(connectedUserId)
        state.value = Connector.State.Connected
        logger?.verbose(CALL_CLIENT, message = "Changed state to: ${state.value}")
    }

    override fun acceptTerms(terms: Terms) {
        // Without a consent section, nothing changes: no terms are stored and the state is left as
        // it was.
        val consent = terms.user_data_treatment_consent ?: return
        val term = createConnectionTerms(
            consent.title,
            consent.body,
            consent.agree,
            consent.disagree
        )
        // The terms are stored before TermsAgreementRequired is published, and that state always
        // carries exactly this one term.
        connectionTerms = term
        state.value =
            Connector.State.Connecting.TermsAgreementRequired(listOf(term))
        logger?.error(CALL_CLIENT, message = "Changed state to: ${state.value}")
    }
}
