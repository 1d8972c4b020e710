// Stand-in for WebRTC's MediaSource: the base of audio and video sources.
package org.webrtc;

public class MediaSource {
  private boolean disposed;

  public synchronized void dispose() {
    disposed = true;
  }

  synchronized boolean isDisposed() {
    return disposed;
  }
}
