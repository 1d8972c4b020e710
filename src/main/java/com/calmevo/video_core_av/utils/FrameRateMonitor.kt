package com.calmevo.video_core_av.utils

import com.calmevo.video_core_av.Stream
import java.util.concurrent.TimeUnit
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * Frame rate monitor
 *
 * @param callback invoked with width, height and fps whenever one of them changes
 */
class FrameRateMonitor(
    private val callback: (w: Int, h: Int, fps: Int) -> Unit
) {
    companion object {
        /**
         * Length of the sliding window used to count frames.
         */
        private const val WINDOW_MS = 5000L
    }

    /**
     * Holds the arrival times in nanoseconds of frames inside the window. Two frames with the same
     * nanoTime count once.
     */
    private val frameTimestamps: HashSet<Long> = hashSetOf()
    private var firstTimestamp: Long? = null
    private var lastFps: Int = 0
    private var lastWidth: Int = 0
    private var lastHeight: Int = 0

    private var attached: Boolean = false

    private val sink = VideoSink { frame -> onFrame(frame) }

    private fun onFrame(frame: VideoFrame) {
        val nowNs = System.nanoTime()

        frameTimestamps.add(nowNs)
        // Drops timestamps older than the window, so the set size is the frame count of the last 5
        // s.
        frameTimestamps.removeAll { it < nowNs - TimeUnit.MILLISECONDS.toNanos(WINDOW_MS) }

        if (firstTimestamp == null) firstTimestamp = nowNs

        val firstTimestamp = firstTimestamp!!

        // Before 5 s have passed, divides by the elapsed time, e.g. 50 frames over 2 s gives 25
        // fps. After that it uses the window, e.g. 150 frames / 5 s gives 30 fps. The very first
        // frame is not reported, since there is no elapsed time to divide by yet.
        val calculatedFps = when {
            nowNs - firstTimestamp < TimeUnit.MILLISECONDS.toNanos(WINDOW_MS) ->
                if (this.firstTimestamp != nowNs) ( // skip the very first frame
                        TimeUnit.SECONDS.toNanos(frameTimestamps.size.toLong()).toFloat()
                                / (nowNs - this.firstTimestamp!!)
                        ) else return

            else -> frameTimestamps.size.toFloat() / (WINDOW_MS / 1000f)
        }.toInt()

        // The callback fires only when fps or the rotated size changes.
        if (lastFps != calculatedFps || lastHeight != frame.rotatedHeight || lastWidth != frame.rotatedWidth) {
            lastFps = calculatedFps
            lastHeight = frame.rotatedHeight
            lastWidth = frame.rotatedWidth
            callback(frame.rotatedWidth, frame.rotatedHeight, calculatedFps)
        }
    }

    /**
     * Attach the frame rate monitor
     */
    fun attach(stream: Stream) {
        // The sink is added at most once per attach/detach cycle. This holds even when there is no
        // video track.
        if (attached) return
        attached = true
        stream.mediaStream?.videoTracks?.firstOrNull()?.addSink(sink)
    }

    /**
     * Detach the frame rate monitor
     */
    fun detach(stream: Stream) {
        if (attached) stream.mediaStream?.videoTracks?.firstOrNull()?.removeSink(sink)
        // Resets all state so the next attach starts a fresh window.
        firstTimestamp = null
        lastFps = 0
        lastWidth = 0
        lastHeight = 0
        frameTimestamps.clear()
        attached = false
    }
}
