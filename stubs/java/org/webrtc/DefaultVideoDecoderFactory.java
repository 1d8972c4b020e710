// Stand-in for WebRTC's DefaultVideoDecoderFactory: the stand-in decodes nothing.
package org.webrtc;

public class DefaultVideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
