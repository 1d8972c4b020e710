// Stand-in for WebRTC's CapturerObserver: what a capturer reports its start, stop and frames to.
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();

  void onFrameCaptured(VideoFrame frame);
}
