// Stand-in for WebRTC's DataChannel: named by PeerConnection.Observer callbacks that the stand-in never raises.
package org.webrtc;

public class DataChannel {
  private DataChannel() {}
}
