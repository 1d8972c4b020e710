// Stand-in for the patched WebRTC build's EglHelper, which makes the shared EglBase.
package org.webrtc;

public class EglHelper {
  public static EglBase create() {
    EglBase.Context context = new EglBase.Context() {};
    return () -> context;
  }
}
