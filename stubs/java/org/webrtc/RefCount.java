// Part of the WebRTC stand-in: the reference count shared by its buffers, running a callback at zero.
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

class RefCount {
  private final AtomicInteger count = new AtomicInteger(1);
  private final Runnable onRelease;

  RefCount(Runnable onRelease) {
    this.onRelease = onRelease;
  }

  void retain() {
    if (count.getAndIncrement() < 1) throw new IllegalStateException("retain() called on an object with refcount < 1");
  }

  void release() {
    int left = count.decrementAndGet();
    if (left < 0) throw new IllegalStateException("release() called on an object with refcount < 1");
    if (left == 0 && onRelease != null) onRelease.run();
  }
}
