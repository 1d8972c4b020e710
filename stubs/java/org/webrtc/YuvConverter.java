// Stand-in for WebRTC's YuvConverter: with no GL context the texture cannot be read, so it yields black I420 of the texture's size.
package org.webrtc;

import java.nio.ByteBuffer;

public class YuvConverter {
  private boolean released;

  public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer textureBuffer) {
    if (released) throw new IllegalStateException("YuvConverter.convert called on a released converter");
    JavaI420Buffer buffer = JavaI420Buffer.allocate(textureBuffer.getWidth(), textureBuffer.getHeight());
    fill(buffer.getDataU(), (byte) 128);
    fill(buffer.getDataV(), (byte) 128);
    return buffer;
  }

  public void release() {
    released = true;
  }

  private static void fill(ByteBuffer plane, byte value) {
    while (plane.hasRemaining()) plane.put(value);
  }
}
