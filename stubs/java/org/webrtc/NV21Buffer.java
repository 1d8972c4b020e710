// Stand-in for WebRTC's NV21Buffer: NV21 bytes, converted to I420 in Java instead of libyuv.
package org.webrtc;

import java.nio.ByteBuffer;

public class NV21Buffer implements VideoFrame.Buffer {
  private final byte[] data;
  private final int width;
  private final int height;
  private final RefCount refCount;

  public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
    this.data = data;
    this.width = width;
    this.height = height;
    this.refCount = new RefCount(releaseCallback);
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public int getHeight() {
    return height;
  }

  /** Copies the Y plane and splits the interleaved V,U pairs into the U and V planes. */
  @Override
  public VideoFrame.I420Buffer toI420() {
    JavaI420Buffer i420 = JavaI420Buffer.allocate(width, height);
    ByteBuffer y = i420.getDataY();
    ByteBuffer u = i420.getDataU();
    ByteBuffer v = i420.getDataV();
    y.put(data, 0, width * height);
    int chromaWidth = (width + 1) / 2;
    int chromaHeight = (height + 1) / 2;
    int vu = width * height;
    for (int row = 0; row < chromaHeight; row++) {
      for (int col = 0; col < chromaWidth; col++) {
        int at = vu + row * chromaWidth * 2 + col * 2;
        v.put(row * i420.getStrideV() + col, data[at]);
        u.put(row * i420.getStrideU() + col, data[at + 1]);
      }
    }
    return i420;
  }

  @Override
  public void retain() {
    refCount.retain();
  }

  @Override
  public void release() {
    refCount.release();
  }
}
