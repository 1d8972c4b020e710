// Stand-in for WebRTC's CameraCapturer (with the patched build's public currentSession): runs the capture life cycle and camera events; it opens no camera and captures no frames.
package org.webrtc;

import android.content.Context;
import java.util.Arrays;

/**
 * startCapture creates a session once, stopCapture clears it, and format changes or camera
 * switches restart it if running.
 */
public abstract class CameraCapturer implements CameraVideoCapturer {
  public volatile CameraSession currentSession;

  private final CameraEventsHandler eventsHandler;
  private final CameraEnumerator enumerator;
  private String cameraName;
  private CapturerObserver capturerObserver;
  private int width;
  private int height;
  private int framerate;

  CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumerator enumerator) {
    if (!Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
      throw new IllegalArgumentException("Camera name " + cameraName + " does not match any known camera device.");
    }
    this.cameraName = cameraName;
    this.eventsHandler = eventsHandler;
    this.enumerator = enumerator;
  }

  abstract CameraSession createSession();

  @Override
  public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
      CapturerObserver capturerObserver) {
    this.capturerObserver = capturerObserver;
  }

  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    this.width = width;
    this.height = height;
    this.framerate = framerate;
    if (currentSession != null) return;
    if (eventsHandler != null) eventsHandler.onCameraOpening(cameraName);
    currentSession = createSession();
    // Unlike WebRTC, which opens the camera asynchronously and may report failure, this stub
    // reports success at once.
    capturerObserver.onCapturerStarted(true);
  }

  @Override
  public synchronized void stopCapture() {
    if (currentSession == null) return;
    currentSession = null;
    capturerObserver.onCapturerStopped();
    if (eventsHandler != null) eventsHandler.onCameraClosed();
  }

  @Override
  public synchronized void changeCaptureFormat(int width, int height, int framerate) {
    boolean running = currentSession != null;
    stopCapture();
    this.width = width;
    this.height = height;
    this.framerate = framerate;
    if (running) startCapture(width, height, framerate);
  }

  @Override
  public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
    if (!Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
      if (switchEventsHandler != null) {
        switchEventsHandler.onCameraSwitchError("Attempted to switch to unknown camera device " + cameraName);
      }
      return;
    }
    boolean running = currentSession != null;
    stopCapture();
    this.cameraName = cameraName;
    if (running) startCapture(width, height, framerate);
    if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
  }

  @Override
  public void dispose() {
    stopCapture();
  }

  @Override
  public boolean isScreencast() {
    return false;
  }
}
