// Stand-in for WebRTC's CameraSession: the session a camera capturer holds while capturing.
package org.webrtc;

public interface CameraSession {}
