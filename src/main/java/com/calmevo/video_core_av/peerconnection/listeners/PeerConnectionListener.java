/*
 * Callbacks about a WebRTC peer connection. Creation and closing have empty default bodies, so
 * implementers need only supply the local-description and error handlers.
 */
package com.calmevo.video_core_av.peerconnection.listeners;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public interface PeerConnectionListener {
    default void onPeerConnectionCreated(PeerConnection peerConnection) {}
    default void onPeerConnectionClosed(PeerConnection peerConnection) {}
    void onLocalDescriptionSet(PeerConnection peerConnection, SessionDescription sdp);
    void onPeerConnectionError(PeerConnection peerConnection, String message);
}
