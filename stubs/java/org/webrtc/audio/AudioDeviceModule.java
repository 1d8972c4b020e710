// Stand-in for WebRTC's AudioDeviceModule: microphone and speaker mute switches.
package org.webrtc.audio;

public interface AudioDeviceModule {
  void release();

  void setSpeakerMute(boolean mute);

  void setMicrophoneMute(boolean mute);
}
