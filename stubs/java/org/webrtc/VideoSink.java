// Stand-in for WebRTC's VideoSink (the native engine does not load on a desktop JVM): a receiver of frames.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
