package com.privator.communication_center.session;

import com.privator.communication_center.networking.models.Terms;
import com.calmevo.video_networking.connector.Connector;

import com.calmevo.video_networking.connector.ConnectedUser;
import kotlinx.coroutines.flow.StateFlow;

/**
 * This interface defines the methods used for managing {@link Session} connection.
 */
public interface SessionConnectionHandler {

    /**
     * Marks the {@link Session} connected once the server has authenticated its user
     * @param connectedUserId the authenticated user's id
     */
    void setConnected(String connectedUserId);

    /**
     * Clears the current {@link Session}
     */
    void clearSession();

    /**
     * Accepts the {@link Terms} needed by the {@link Session} in connecting state{@link Connector.State.Connecting.TermsAgreementRequired}
     * @param terms the accepted terms needed by the {@link Session} to connect
     */
    void acceptTerms(Terms terms);

    /**
     * Sets the {@link Connector.State.Connecting.TermsAgreementRequired.ConnectionTerms} needed by the {@link Session} to connect
     * @param connectionTerms the terms neede by the {@link Session} to connect
     */
    void setConnectionTerms(Connector.State.Connecting.TermsAgreementRequired.ConnectionTerms connectionTerms);

    /**
     * Handles the {@link Session} disconnection
     * @param disconnected state info about disconnection
     */
    void onDisconnected(Connector.State.Disconnected disconnected);

    /**
     * Returns the {@link Connector.State.Connecting.TermsAgreementRequired.ConnectionTerms} needed by the {@link Session} to connect
     * @return Terms needed by the {@link Session} to connect
     */
    Connector.State.Connecting.TermsAgreementRequired.ConnectionTerms getConnectionTerms();

    /**
     * Gets the current {@link ConnectedUser2}
     * @return the {@link ConnectedUser2} or null
     */
    StateFlow<? extends ConnectedUser> getConnectedUser();
}
