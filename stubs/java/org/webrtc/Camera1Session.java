// Stand-in for the patched WebRTC build's Camera1Session with its public camera; the stand-in opens no device, so camera stays null.
package org.webrtc;

import android.hardware.Camera;

public class Camera1Session implements CameraSession {
  public Camera camera;
}
