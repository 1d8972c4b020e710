/*
 * Callbacks for a created session description and for success or failure.
 */
package com.calmevo.video_core_av.peerconnection.sdp_handlers;

import org.webrtc.SessionDescription;

public interface SdpCallback {
    void onSdpCreated(SessionDescription sdp);
    void onSuccess();
    void onFailure();
}
