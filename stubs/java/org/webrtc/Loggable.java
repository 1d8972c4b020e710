// Stand-in for WebRTC's Loggable: an injectable log sink.
package org.webrtc;

public interface Loggable {
  void onLogMessage(String message, Logging.Severity severity, String tag);
}
