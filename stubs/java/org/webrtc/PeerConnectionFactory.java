// Stand-in for WebRTC's PeerConnectionFactory: makes the stand-in peer connections, streams, sources and tracks; one signaling thread per factory.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    public static class Builder {
      private Builder(Context applicationContext) {}

      /**
       * Field trials, logger and tracer are ignored here; WebRTC applies them on initialize.
       */
      public Builder setFieldTrials(String fieldTrials) {
        return this;
      }

      public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
        return this;
      }

      public Builder setEnableInternalTracer(boolean enableInternalTracer) {
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }

    private InitializationOptions() {}

    public static Builder builder(Context applicationContext) {
      return new Builder(applicationContext);
    }
  }

  public static class Builder {
    private Builder() {}

    /**
     * Codec factories and audio module are ignored here; WebRTC builds the factory with them.
     */
    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory videoEncoderFactory) {
      return this;
    }

    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory videoDecoderFactory) {
      return this;
    }

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (initializationOptions == null) {
        throw new IllegalStateException(
            "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      }
      return new PeerConnectionFactory();
    }
  }

  private static volatile InitializationOptions initializationOptions;

  private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "signaling_thread");
    thread.setDaemon(true);
    return thread;
  });

  private PeerConnectionFactory() {}

  public static void initialize(InitializationOptions options) {
    // Only stores the options; WebRTC also loads its native library here.
    initializationOptions = options;
  }

  public static Builder builder() {
    return new Builder();
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(rtcConfig, observer, signalingThread);
  }

  public MediaStream createLocalMediaStream(String label) {
    return new MediaStream(label);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  /**
   * The source is ignored here, unlike WebRTC.
   */
  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource(isScreencast);
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    VideoTrack track = new VideoTrack(id);
    source.addTrack(track);
    return track;
  }
}
