// Stand-in for WebRTC's SurfaceViewRenderer: a SurfaceView that accepts frames through an EglRenderer stand-in and reports the first frame and size changes.
package org.webrtc;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private final EglRenderer eglRenderer;
  private final RendererCommon.VideoLayoutMeasure videoLayoutMeasure = new RendererCommon.VideoLayoutMeasure();
  private final Object layoutLock = new Object();
  private RendererCommon.RendererEvents rendererEvents;
  private boolean isFirstFrameRendered;
  private boolean isRenderingPaused;
  private int rotatedFrameWidth;
  private int rotatedFrameHeight;
  private int frameRotation;

  public SurfaceViewRenderer(Context context) {
    this(context, null);
  }

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
    eglRenderer = new EglRenderer(getResourceName());
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    synchronized (layoutLock) {
      this.rendererEvents = rendererEvents;
      isFirstFrameRendered = false;
      rotatedFrameWidth = 0;
      rotatedFrameHeight = 0;
      frameRotation = 0;
    }
    eglRenderer.init(sharedContext, EglBase.CONFIG_PLAIN, new GlRectDrawer());
  }

  public void release() {
    eglRenderer.release();
  }

  public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
    eglRenderer.addFrameListener(listener, scale);
  }

  public void removeFrameListener(EglRenderer.FrameListener listener) {
    eglRenderer.removeFrameListener(listener);
  }

  /**
   * Empty here; WebRTC fixes the surface buffer size to the frame when enabled.
   */
  public void setEnableHardwareScaler(boolean enabled) {}

  public void setMirror(boolean mirror) {
    eglRenderer.setMirror(mirror);
  }

  public void setScalingType(RendererCommon.ScalingType scalingType) {
    videoLayoutMeasure.setScalingType(scalingType);
    requestLayout();
  }

  public void setFpsReduction(float fps) {
    synchronized (layoutLock) {
      isRenderingPaused = fps == 0f;
    }
    eglRenderer.setFpsReduction(fps);
  }

  public void disableFpsReduction() {
    synchronized (layoutLock) {
      isRenderingPaused = false;
    }
    eglRenderer.disableFpsReduction();
  }

  public void pauseVideo() {
    synchronized (layoutLock) {
      isRenderingPaused = true;
    }
    eglRenderer.pauseVideo();
  }

  public void clearImage() {
    eglRenderer.clearImage();
  }

  @Override
  public void onFrame(VideoFrame frame) {
    eglRenderer.onFrame(frame);
    RendererCommon.RendererEvents events;
    boolean sizeChanged;
    boolean first;
    synchronized (layoutLock) {
      if (isRenderingPaused || rendererEvents == null) return;
      events = rendererEvents;
      sizeChanged = rotatedFrameWidth != frame.getRotatedWidth() || rotatedFrameHeight != frame.getRotatedHeight()
          || frameRotation != frame.getRotation();
      rotatedFrameWidth = frame.getRotatedWidth();
      rotatedFrameHeight = frame.getRotatedHeight();
      frameRotation = frame.getRotation();
      first = !isFirstFrameRendered;
      isFirstFrameRendered = true;
    }
    if (sizeChanged) {
      events.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
      post(this::requestLayout);
    }
    if (first) events.onFirstFrameRendered();
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    Point size;
    synchronized (layoutLock) {
      size = videoLayoutMeasure.measure(widthSpec, heightSpec, rotatedFrameWidth, rotatedFrameHeight);
    }
    setMeasuredDimension(size.x, size.y);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    eglRenderer.setLayoutAspectRatio((right - left) / (float) Math.max(1, bottom - top));
  }

  private String getResourceName() {
    try {
      return getResources().getResourceEntryName(getId());
    } catch (Exception e) {
      return "";
    }
  }
}
