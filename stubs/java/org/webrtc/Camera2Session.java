// Stand-in for the patched WebRTC build's Camera2Session with its public session, request builder and surface; the stand-in opens no device, so they stay null.
package org.webrtc;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

public class Camera2Session implements CameraSession {
  public CameraCaptureSession captureSession;
  public CaptureRequest.Builder captureRequestBuilder;
  public Surface surface;
}
