// Stand-in for WebRTC's TextureBufferImpl: a texture handle; the stand-in has no GL to read it back.
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;

public class TextureBufferImpl implements VideoFrame.TextureBuffer {
  private final int width;
  private final int height;
  private final Type type;
  private final int id;
  private final Matrix transformMatrix;
  private final YuvConverter yuvConverter;
  private final RefCount refCount;

  public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix, Handler toI420Handler,
      YuvConverter yuvConverter, Runnable releaseCallback) {
    this.width = width;
    this.height = height;
    this.type = type;
    this.id = id;
    this.transformMatrix = transformMatrix;
    this.yuvConverter = yuvConverter;
    this.refCount = new RefCount(releaseCallback);
  }

  @Override
  public Type getType() {
    return type;
  }

  @Override
  public int getTextureId() {
    return id;
  }

  @Override
  public Matrix getTransformMatrix() {
    return new Matrix(transformMatrix);
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public int getHeight() {
    return height;
  }

  @Override
  public VideoFrame.I420Buffer toI420() {
    // Converts on the calling thread here; WebRTC runs the conversion on toI420Handler.
    return (yuvConverter != null ? yuvConverter : new YuvConverter()).convert(this);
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
