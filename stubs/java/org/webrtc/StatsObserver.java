// Stand-in for WebRTC's legacy StatsObserver (PeerConnection.getStats).
package org.webrtc;

public interface StatsObserver {
  void onComplete(StatsReport[] reports);
}
