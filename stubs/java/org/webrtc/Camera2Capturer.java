// Stand-in for WebRTC's Camera2Capturer: a stand-in CameraCapturer over camera2 ids.
package org.webrtc;

import android.content.Context;

public class Camera2Capturer extends CameraCapturer {
  public Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
    super(cameraName, eventsHandler, new Camera2Enumerator(context));
  }

  @Override
  CameraSession createSession() {
    return new Camera2Session();
  }
}
