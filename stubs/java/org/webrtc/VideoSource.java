// Stand-in for WebRTC's VideoSource: frames given to its CapturerObserver go through the VideoProcessor, if set, to its tracks; nothing is scaled or encoded.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
  private final boolean isScreencast;
  private final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
  private final VideoSink toTracks = frame -> {
    for (VideoTrack track : tracks) track.deliver(frame);
  };
  private volatile VideoProcessor videoProcessor;
  private volatile boolean capturing;

  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {
      capturing = success;
      VideoProcessor processor = videoProcessor;
      if (processor != null) processor.onCapturerStarted(success);
    }

    @Override
    public void onCapturerStopped() {
      capturing = false;
      VideoProcessor processor = videoProcessor;
      if (processor != null) processor.onCapturerStopped();
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
      if (isDisposed()) return;
      VideoProcessor processor = videoProcessor;
      if (processor != null) {
        processor.onFrameCaptured(frame, new VideoProcessor.FrameAdaptationParameters());
      } else {
        toTracks.onFrame(frame);
      }
    }
  };

  VideoSource(boolean isScreencast) {
    this.isScreencast = isScreencast;
  }

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  public void setVideoProcessor(VideoProcessor newProcessor) {
    VideoProcessor old = videoProcessor;
    if (old != null) {
      old.setSink(null);
      if (capturing) old.onCapturerStopped();
    }
    videoProcessor = newProcessor;
    if (newProcessor != null) {
      newProcessor.setSink(toTracks);
      if (capturing) newProcessor.onCapturerStarted(true);
    }
  }

  /** The stand-in passes frames on at their captured size and rate, so the wanted format changes nothing. */
  public void adaptOutputFormat(int width, int height, int fps) {}

  void addTrack(VideoTrack track) {
    tracks.add(track);
  }
}
