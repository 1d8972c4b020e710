package com.calmevo.video_core_av.peerconnection.sdp_handlers;

/**
 * Base Sdp handler class
 */
public abstract class SdpHandlerBase {
}
