// Stand-in for WebRTC's RtpSender: the sending side of one local track, with its parameters.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
  private final MediaStreamTrack track;
  private RtpParameters parameters;

  RtpSender(MediaStreamTrack track) {
    this.track = track;
    List<RtpParameters.Encoding> encodings = new ArrayList<>();
    encodings.add(new RtpParameters.Encoding());
    this.parameters = new RtpParameters(encodings);
  }

  public MediaStreamTrack track() {
    return track;
  }

  public synchronized RtpParameters getParameters() {
    return parameters.copy();
  }

  public synchronized boolean setParameters(RtpParameters parameters) {
    // Only the encoding count is checked here; WebRTC also rejects other invalid changes.
    if (parameters.encodings.size() != this.parameters.encodings.size()) return false;
    this.parameters = parameters.copy();
    return true;
  }
}
