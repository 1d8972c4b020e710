// Stand-in for WebRTC's JavaAudioDeviceModule: keeps the mute switches; no audio device is opened.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
  public static class Builder {
    private Builder(Context context) {}

    public AudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule();
    }
  }

  private volatile boolean speakerMute;
  private volatile boolean microphoneMute;

  private JavaAudioDeviceModule() {}

  public static Builder builder(Context context) {
    return new Builder(context);
  }

  /**
   * Empty here; WebRTC frees its native audio module.
   */
  @Override
  public void release() {}

  @Override
  public void setSpeakerMute(boolean mute) {
    speakerMute = mute;
  }

  @Override
  public void setMicrophoneMute(boolean mute) {
    microphoneMute = mute;
  }
}
