// Stand-in for WebRTC's RtpParameters: a sender's encodings and their active flags.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * A sender's encodings; copy() gives new Encoding objects with the same active flags.
 */
public class RtpParameters {
  public static class Encoding {
    public boolean active = true;
  }

  public final List<Encoding> encodings;

  RtpParameters(List<Encoding> encodings) {
    this.encodings = encodings;
  }

  RtpParameters copy() {
    List<Encoding> copied = new ArrayList<>();
    for (Encoding encoding : encodings) {
      Encoding e = new Encoding();
      e.active = encoding.active;
      copied.add(e);
    }
    return new RtpParameters(copied);
  }
}
