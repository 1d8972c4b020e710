// Stand-in for WebRTC's DefaultVideoEncoderFactory: the stand-in encodes nothing.
package org.webrtc;

public class DefaultVideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
