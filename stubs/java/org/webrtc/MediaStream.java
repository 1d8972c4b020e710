// Stand-in for WebRTC's MediaStream: a labelled set of audio and video tracks.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
  public final List<AudioTrack> audioTracks = new ArrayList<>();
  public final List<VideoTrack> videoTracks = new ArrayList<>();
  private final String id;

  MediaStream(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public boolean addTrack(AudioTrack track) {
    // Adds duplicates too and returns true, where WebRTC refuses them with false.
    return audioTracks.add(track);
  }

  public boolean addTrack(VideoTrack track) {
    return videoTracks.add(track);
  }

  @Override
  public String toString() {
    return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
  }
}
