// Stand-in for WebRTC's CandidatePairChangeEvent: named by PeerConnection.Observer callbacks that the stand-in never raises.
package org.webrtc;

public class CandidatePairChangeEvent {
  private CandidatePairChangeEvent() {}
}
