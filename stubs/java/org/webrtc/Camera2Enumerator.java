// Stand-in for WebRTC's Camera2Enumerator: lists camera2 devices, their facing and output formats.
package org.webrtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;
import java.util.ArrayList;
import java.util.List;

/**
 * WebRTC's Camera2Enumerator caches formats per camera and caps each size's top rate by that
 * size's minimum SurfaceTexture frame duration. This stub does neither: it rereads the
 * characteristics on every getSupportedFormats call and gives every size the same widest AE target
 * range.
 */
public class Camera2Enumerator implements CameraEnumerator {
  private final Context context;
  private final CameraManager cameraManager;

  public Camera2Enumerator(Context context) {
    this.context = context;
    this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  /** True when every camera is above the LEGACY hardware level. */
  public static boolean isSupported(Context context) {
    CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    try {
      for (String id : manager.getCameraIdList()) {
        Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) return false;
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public String[] getDeviceNames() {
    try {
      return cameraManager.getCameraIdList();
    } catch (Exception e) {
      return new String[0];
    }
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return facing(deviceName) == CameraCharacteristics.LENS_FACING_FRONT;
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return facing(deviceName) == CameraCharacteristics.LENS_FACING_BACK;
  }

  /** Each SurfaceTexture output size with the widest AE target fps range, in fps * 1000. */
  @Override
  public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
    List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
    CameraCharacteristics characteristics = characteristics(deviceName);
    if (characteristics == null) return formats;
    int min = 0;
    int max = 0;
    Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
    if (ranges != null) {
      for (Range<Integer> range : ranges) {
        if (range.getUpper() > max) {
          min = range.getLower();
          max = range.getUpper();
        }
      }
    }
    int factor = max < 1000 ? 1000 : 1;
    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
    if (sizes == null) return formats;
    for (Size size : sizes) {
      formats.add(new CameraEnumerationAndroid.CaptureFormat(size.getWidth(), size.getHeight(),
          new CameraEnumerationAndroid.CaptureFormat.FramerateRange(min * factor, max * factor)));
    }
    return formats;
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new Camera2Capturer(context, deviceName, eventsHandler);
  }

  private int facing(String deviceName) {
    CameraCharacteristics characteristics = characteristics(deviceName);
    Integer facing = characteristics == null ? null : characteristics.get(CameraCharacteristics.LENS_FACING);
    return facing == null ? -1 : facing;
  }

  private CameraCharacteristics characteristics(String deviceName) {
    try {
      return cameraManager.getCameraCharacteristics(deviceName);
    } catch (Exception e) {
      return null;
    }
  }
}
