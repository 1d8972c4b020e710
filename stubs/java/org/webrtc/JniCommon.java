// Stand-in for WebRTC's JniCommon: there is no native heap, direct buffers are freed by the JVM.
package org.webrtc;

import java.nio.ByteBuffer;

public class JniCommon {
  public static void nativeFreeByteBuffer(ByteBuffer buffer) {}
}
