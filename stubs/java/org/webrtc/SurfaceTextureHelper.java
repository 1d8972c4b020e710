// Stand-in for WebRTC's SurfaceTextureHelper: owns a handler thread and a SurfaceTexture; with no GL, nothing drawn into it becomes a frame.
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
  private final Handler handler;
  private SurfaceTexture surfaceTexture;
  private VideoSink listener;

  private SurfaceTextureHelper(Handler handler) {
    this.handler = handler;
  }

  /**
   * sharedContext is ignored here; WebRTC creates its GL context from it.
   */
  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    HandlerThread thread = new HandlerThread(threadName);
    thread.start();
    return new SurfaceTextureHelper(new Handler(thread.getLooper()));
  }

  public Handler getHandler() {
    return handler;
  }

  public synchronized SurfaceTexture getSurfaceTexture() {
    // Made lazily on texture 0 here; WebRTC makes a real OES texture.
    if (surfaceTexture == null) surfaceTexture = new SurfaceTexture(0);
    return surfaceTexture;
  }

  public synchronized void setTextureSize(int width, int height) {
    if (width <= 0 || height <= 0) throw new IllegalArgumentException("Texture size must be positive: " + width + "x" + height);
    getSurfaceTexture().setDefaultBufferSize(width, height);
  }

  public synchronized void startListening(VideoSink listener) {
    if (this.listener != null) throw new IllegalStateException("SurfaceTextureHelper listener has already been set.");
    this.listener = listener;
  }

  public synchronized void stopListening() {
    listener = null;
  }

  public synchronized void dispose() {
    listener = null;
    if (surfaceTexture != null) surfaceTexture.release();
    surfaceTexture = null;
    handler.getLooper().quitSafely();
  }
}
