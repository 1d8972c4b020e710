// Stand-in for WebRTC's VideoProcessor: a CapturerObserver placed between a VideoSource and its tracks.
package org.webrtc;

public interface VideoProcessor extends CapturerObserver {
  /** The stand-in source neither crops, scales nor drops, so the parameters carry nothing. */
  class FrameAdaptationParameters {}

  default void onFrameCaptured(VideoFrame frame, FrameAdaptationParameters parameters) {
    onFrameCaptured(frame);
  }

  void setSink(VideoSink sink);
}
