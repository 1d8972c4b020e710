/*
 * Declares the callbacks a handshake listener receives for a peer: the start, each handshake
 * message, a failure with its cause string, and completion.
 */
package com.calmevo.video_core_av.peerconnection.listeners;

import com.calmevo.video_core_av.networking.internal.models.LicodeHandshakeMessage;
import com.calmevo.video_core_av.peerconnection.BasePeerConnection;

public interface HandshakeListener {

    void onHandshakeStarted(BasePeerConnection peer);
    void onHandshakeMessage(BasePeerConnection peer, LicodeHandshakeMessage message);
    void onHandshakeFailed(BasePeerConnection peer, String cause);
    void onHandshakeCompleted(BasePeerConnection peer);

}
