// Stand-in for WebRTC's ThreadUtils: waiting on a latch without being interrupted.
package org.webrtc;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {
  /** Waits up to timeoutMs for the latch, resuming after interrupts; true when it reached zero. */
  public static boolean awaitUninterruptibly(CountDownLatch latch, long timeoutMs) {
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
    boolean interrupted = false;
    boolean done = false;
    while (true) {
      try {
        done = latch.await(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        break;
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
    if (interrupted) Thread.currentThread().interrupt();
    return done;
  }
}
