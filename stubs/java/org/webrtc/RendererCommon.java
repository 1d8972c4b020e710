// Stand-in for WebRTC's RendererCommon: renderer events, scaling types and the layout measure of video views.
package org.webrtc;

import android.graphics.Point;
import android.view.View;

public class RendererCommon {
  public interface RendererEvents {
    void onFirstFrameRendered();

    void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
  }

  public interface GlDrawer {}

  public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

  /** Measures a video view from its specs, the frame size and the scaling type chosen by orientation. */
  public static class VideoLayoutMeasure {
    private ScalingType scalingTypeMatchOrientation = ScalingType.SCALE_ASPECT_BALANCED;
    private ScalingType scalingTypeMismatchOrientation = ScalingType.SCALE_ASPECT_BALANCED;

    public void setScalingType(ScalingType scalingType) {
      setScalingType(scalingType, scalingType);
    }

    public void setScalingType(ScalingType scalingTypeMatchOrientation, ScalingType scalingTypeMismatchOrientation) {
      this.scalingTypeMatchOrientation = scalingTypeMatchOrientation;
      this.scalingTypeMismatchOrientation = scalingTypeMismatchOrientation;
    }

    public Point measure(int widthSpec, int heightSpec, int frameWidth, int frameHeight) {
      int maxWidth = View.getDefaultSize(Integer.MAX_VALUE, widthSpec);
      int maxHeight = View.getDefaultSize(Integer.MAX_VALUE, heightSpec);
      if (frameWidth == 0 || frameHeight == 0 || maxWidth == 0 || maxHeight == 0) {
        return new Point(maxWidth, maxHeight);
      }
      float frameAspect = frameWidth / (float) frameHeight;
      boolean sameOrientation = (frameAspect > 1f) == (maxWidth / (float) maxHeight > 1f);
      Point size = displaySize(sameOrientation ? scalingTypeMatchOrientation : scalingTypeMismatchOrientation,
          frameAspect, maxWidth, maxHeight);
      if (View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.EXACTLY) size.x = maxWidth;
      if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY) size.y = maxHeight;
      return size;
    }

    /** FIT shows all of the frame, FILL crops it to the view, BALANCED keeps at least 56.25 % of it visible. */
    private static Point displaySize(ScalingType type, float frameAspect, int maxWidth, int maxHeight) {
      float minVisible = type == ScalingType.SCALE_ASPECT_FIT ? 1f : type == ScalingType.SCALE_ASPECT_FILL ? 0f : 0.5625f;
      if (minVisible == 0f) return new Point(maxWidth, maxHeight);
      int width = Math.min(maxWidth, Math.round(maxHeight / minVisible * frameAspect));
      int height = Math.min(maxHeight, Math.round(maxWidth / minVisible / frameAspect));
      return new Point(width, height);
    }
  }
}
