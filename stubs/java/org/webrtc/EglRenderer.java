// Stand-in for WebRTC's EglRenderer: accepts frames and honours pause/fps reduction, draws nothing; frame listeners get the frame as a Bitmap made on the CPU.
package org.webrtc;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class EglRenderer implements VideoSink {
  public interface FrameListener {
    void onFrame(Bitmap frame);
  }

  private static class ListenerAndScale {
    final FrameListener listener;
    final float scale;

    ListenerAndScale(FrameListener listener, float scale) {
      this.listener = listener;
      this.scale = scale;
    }
  }

  protected final String name;
  private final Object lock = new Object();
  private final List<ListenerAndScale> frameListeners = new ArrayList<>();
  private boolean initialized;
  private boolean mirror;
  private float layoutAspectRatio;
  private long minRenderPeriodNs;
  private long nextFrameTimeNs;
  private SurfaceTexture surface;

  public EglRenderer(String name) {
    this.name = name;
  }

  /**
   * Only marks the renderer initialized: the shared context, config attributes and drawer are
   * ignored, whereas WebRTC's EglRenderer makes an EGL context and a render thread from them.
   */
  public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
    synchronized (lock) {
      initialized = true;
    }
  }

  public void createEglSurface(SurfaceTexture surfaceTexture) {
    synchronized (lock) {
      surface = surfaceTexture;
    }
  }

  /**
   * The callback runs on the calling thread before this returns; WebRTC's renderer runs it on its
   * render thread once the EGL surface is released.
   */
  public void releaseEglSurface(Runnable completionCallback) {
    synchronized (lock) {
      surface = null;
    }
    completionCallback.run();
  }

  public void release() {
    synchronized (lock) {
      initialized = false;
      surface = null;
      frameListeners.clear();
    }
  }

  public void setMirror(boolean mirror) {
    synchronized (lock) {
      this.mirror = mirror;
    }
  }

  public void setLayoutAspectRatio(float layoutAspectRatio) {
    synchronized (lock) {
      this.layoutAspectRatio = layoutAspectRatio;
    }
  }

  /** Renders at most fps frames a second: 0 pauses, Float.POSITIVE_INFINITY removes the limit. */
  public void setFpsReduction(float fps) {
    synchronized (lock) {
      if (fps <= 0) {
        minRenderPeriodNs = Long.MAX_VALUE;
      } else {
        minRenderPeriodNs = Float.isInfinite(fps) ? 0 : (long) (1_000_000_000L / fps);
      }
      nextFrameTimeNs = System.nanoTime();
    }
  }

  public void disableFpsReduction() {
    setFpsReduction(Float.POSITIVE_INFINITY);
  }

  public void pauseVideo() {
    setFpsReduction(0);
  }

  /** There is no drawn image to clear. */
  public void clearImage() {}

  public void addFrameListener(FrameListener listener, float scale) {
    addFrameListener(listener, scale, null);
  }

  /**
   * The drawer is ignored and listener bitmaps come from toBitmap on the CPU, whereas WebRTC draws
   * them with it.
   */
  public void addFrameListener(FrameListener listener, float scale, RendererCommon.GlDrawer drawer) {
    synchronized (lock) {
      frameListeners.add(new ListenerAndScale(listener, scale));
    }
  }

  public void removeFrameListener(FrameListener listener) {
    synchronized (lock) {
      frameListeners.removeIf(it -> it.listener == listener);
    }
  }

  /** Frames pass while initialized and not held back by the fps reduction; each listener hears of one frame. */
  @Override
  public void onFrame(VideoFrame frame) {
    List<ListenerAndScale> listeners;
    boolean mirrored;
    synchronized (lock) {
      if (!initialized || minRenderPeriodNs == Long.MAX_VALUE) return;
      long now = System.nanoTime();
      if (minRenderPeriodNs > 0) {
        if (now < nextFrameTimeNs) return;
        nextFrameTimeNs = Math.max(nextFrameTimeNs + minRenderPeriodNs, now);
      }
      listeners = new ArrayList<>(frameListeners);
      frameListeners.clear();
      mirrored = mirror;
    }
    // Listeners run on the thread that delivered the frame, not on a render thread as in WebRTC.
    for (ListenerAndScale item : listeners) {
      item.listener.onFrame(toBitmap(frame, item.scale, mirrored));
    }
  }

  /** Converts the frame's I420 data to ARGB, then rotates, mirrors and scales it. */
  private static Bitmap toBitmap(VideoFrame frame, float scale, boolean mirror) {
    VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
    int width = i420.getWidth();
    int height = i420.getHeight();
    int[] pixels = new int[width * height];
    ByteBuffer y = i420.getDataY();
    ByteBuffer u = i420.getDataU();
    ByteBuffer v = i420.getDataV();
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int luma = (y.get(row * i420.getStrideY() + col) & 0xff) - 16;
        int cb = (u.get(row / 2 * i420.getStrideU() + col / 2) & 0xff) - 128;
        int cr = (v.get(row / 2 * i420.getStrideV() + col / 2) & 0xff) - 128;
        int r = clamp((298 * luma + 409 * cr + 128) >> 8);
        int g = clamp((298 * luma - 100 * cb - 208 * cr + 128) >> 8);
        int b = clamp((298 * luma + 516 * cb + 128) >> 8);
        pixels[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
      }
    }
    i420.release();
    Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    Matrix matrix = new Matrix();
    matrix.postRotate(frame.getRotation());
    matrix.postScale(mirror ? -scale : scale, scale);
    if (matrix.isIdentity()) return bitmap;
    return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
  }

  private static int clamp(int value) {
    return Math.max(0, Math.min(255, value));
  }
}
