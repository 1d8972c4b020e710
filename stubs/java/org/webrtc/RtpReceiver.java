// Stand-in for WebRTC's RtpReceiver: named by PeerConnection.Observer callbacks that the stand-in never raises.
package org.webrtc;

public class RtpReceiver {
  private RtpReceiver() {}
}
