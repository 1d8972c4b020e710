// Stand-in for WebRTC's Camera1Capturer: a stand-in CameraCapturer over android.hardware.Camera names.
package org.webrtc;

public class Camera1Capturer extends CameraCapturer {
  public Camera1Capturer(String cameraName, CameraEventsHandler eventsHandler, boolean captureToTexture) {
    super(cameraName, eventsHandler, new Camera1Enumerator(captureToTexture));
  }

  @Override
  CameraSession createSession() {
    return new Camera1Session();
  }
}
