// Stand-in for WebRTC's EglBase: an EGL context holder; the stand-in creates no EGL context.
package org.webrtc;

public interface EglBase {
  interface Context {}

  int[] CONFIG_PLAIN = new int[0];

  Context getEglBaseContext();
}
