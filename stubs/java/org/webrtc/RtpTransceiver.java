// Stand-in for WebRTC's RtpTransceiver: named by PeerConnection.Observer callbacks that the stand-in never raises.
package org.webrtc;

public class RtpTransceiver {
  private RtpTransceiver() {}
}
