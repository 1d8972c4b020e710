// Stand-in for WebRTC's Camera1Enumerator: lists android.hardware.Camera devices and their preview formats.
package org.webrtc;

import android.hardware.Camera;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike WebRTC's Camera1Enumerator, this stub does not cache each camera's formats. It also does
 * not return an empty list when Camera.open fails. Instead, getSupportedFormats opens the camera
 * on every call and lets an open failure throw to the caller.
 */
public class Camera1Enumerator implements CameraEnumerator {
  private final boolean captureToTexture;

  public Camera1Enumerator(boolean captureToTexture) {
    this.captureToTexture = captureToTexture;
  }

  @Override
  public String[] getDeviceNames() {
    List<String> names = new ArrayList<>();
    for (int index = 0; index < Camera.getNumberOfCameras(); index++) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(index, info);
      String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
      names.add("Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation);
    }
    return names.toArray(new String[0]);
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return info(deviceName).facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return info(deviceName).facing == Camera.CameraInfo.CAMERA_FACING_BACK;
  }

  /** Opens the camera briefly to read its preview sizes and its widest fps range. */
  @Override
  public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
    List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
    Camera camera = Camera.open(index(deviceName));
    try {
      Camera.Parameters parameters = camera.getParameters();
      int min = 0;
      int max = 0;
      List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
      if (ranges != null) {
        for (int[] range : ranges) {
          if (range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] > max) {
            min = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            max = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
          }
        }
      }
      for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
        formats.add(new CameraEnumerationAndroid.CaptureFormat(size.width, size.height,
            new CameraEnumerationAndroid.CaptureFormat.FramerateRange(min, max)));
      }
    } finally {
      camera.release();
    }
    return formats;
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new Camera1Capturer(deviceName, eventsHandler, captureToTexture);
  }

  private static int index(String deviceName) {
    return Integer.parseInt(deviceName.substring("Camera ".length(), deviceName.indexOf(',')));
  }

  private static Camera.CameraInfo info(String deviceName) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(index(deviceName), info);
    return info;
  }
}
