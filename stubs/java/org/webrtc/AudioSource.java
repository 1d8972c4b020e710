// Stand-in for WebRTC's AudioSource (no audio is captured).
package org.webrtc;

public class AudioSource extends MediaSource {
  AudioSource() {}
}
