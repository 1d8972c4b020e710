// Stand-in for WebRTC's MediaStreamTrack: an id, a kind and an enabled flag.
package org.webrtc;

/**
 * Keeps the id, kind and enabled flag in Java; every accessor throws once disposed.
 */
public class MediaStreamTrack {
  public static final String AUDIO_TRACK_KIND = "audio";
  public static final String VIDEO_TRACK_KIND = "video";

  private final String id;
  private final String kind;
  private volatile boolean enabled = true;
  private volatile boolean disposed;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String id() {
    checkNotDisposed();
    return id;
  }

  public String kind() {
    checkNotDisposed();
    return kind;
  }

  public boolean enabled() {
    checkNotDisposed();
    return enabled;
  }

  /**
   * Always returns true, unlike WebRTC, which returns whether the flag changed.
   */
  public boolean setEnabled(boolean enable) {
    checkNotDisposed();
    enabled = enable;
    return true;
  }

  public void dispose() {
    checkNotDisposed();
    disposed = true;
  }

  private void checkNotDisposed() {
    if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
  }
}
