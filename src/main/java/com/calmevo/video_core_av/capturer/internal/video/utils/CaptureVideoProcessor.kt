/*
 * Sits between the WebRTC capturer and its sink, optionally running frames through a
 * FrameProcessor before forwarding them, and handing single frames to callers as YuvFrames on
 * request. Live frames go from the one-argument onFrameCaptured to processFrame, then to the
 * single-thread executor, and back on processorHandler to the sink, while the processing flag
 * drops frames in between. A capture starts in requestFrame, which subscribes to frameFlow and
 * then sets captureRequested. The next frame seen by the two-argument onFrameCaptured is converted
 * in a coroutine and emitted into frameFlow.
 */
package com.calmevo.video_core_av.capturer.internal.video.utils

import android.graphics.Bitmap
import android.os.Handler
import com.calmevo.video_core_av.PrivatorCoreAV
import com.calmevo.video_core_av.capturer.internal.video.processor.FrameProcessor
import com.calmevo.video_core_av.capturer.video.CaptureFrameListener
import com.calmevo.video_core_av.capturer.video.YuvFrame
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink
import org.webrtc.YuvConverter

internal class CaptureVideoProcessor(private val processorHandler: Handler) : VideoProcessor {

    private var captureJob: Job? = null

    private var sink: VideoSink? = null

    var frameProcessor: FrameProcessor? = null

    /**
     * Stays true from handing a frame to the executor until its result reaches the sink; frames
     * arriving meanwhile are dropped, not queued.
     */
    private var processing = false

    /**
     * There is no replay and no buffer, so an emission reaches only collectors subscribed at that
     * moment.
     */
    private val frameFlow = MutableSharedFlow<Result<YuvFrame>>()

    /**
     * Consumed by compareAndSet in onFrameCaptured, so each request takes a single frame.
     */
    private val captureRequested = AtomicBoolean(false)

    private val scope by lazy { CoroutineScope(Dispatchers.IO) }

    private fun setMaxPriority() {
        Thread.currentThread().priority = Thread.MAX_PRIORITY
    }

    /**
     * A single thread runs one FrameProcessor job at a time; its first task raises that thread's
     * priority before any frame work.
     */
    private val processorExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor().apply {
            submit { setMaxPriority() }
        }
    }

    private val yuvConverter: YuvConverter by lazy { YuvConverter() }

    override fun onCapturerStopped() {
        cancelCapture()
    }

    override fun onFrameCaptured(
        frame: VideoFrame,
        parameters: VideoProcessor.FrameAdaptationParameters
    ) {
        if (captureRequested.compareAndSet(true, false)) {
            if (captureJob?.isActive == true) return
            // Keeps the buffer alive after this method returns; each path in the coroutine below
            // ends with a release.
            frame.retain()
            // An ATOMIC start runs the body even if cancelled before dispatch, so the isActive
            // check can release the retained frame.
            captureJob = scope.launch(start = CoroutineStart.ATOMIC) {
                // A capture cancelled before it ran only gives its frame back.
                if (!isActive) { frame.release(); return@launch }
                // A non-null processed bitmap is turned into a VideoFrame on processorHandler and
                // converted; a null result falls back to the original frame.
                frameProcessor?.let { processor ->
                    frame.toNv21Image()?.let { nv21Image ->
                        processor.applyProcessing(nv21Image, processorExecutor, { result ->
                            if (result != null) {
                                processorHandler.post {
                                    val drawedFrame =
                                        result.toVideoFrame(processorHandler, yuvConverter = yuvConverter)
                                    drawedFrame?.let { launchYuvConversion(it.toYuvFrame()!!) }
                                    drawedFrame?.release()
                                }
                            } else {
                                launchYuvConversion(frame.toYuvFrame()!!)
                            }
                            frame.release()
                        })
                        // The callback releases the frame, so the shared path below must not run.
                        return@launch
                    }
                }
                // Reached when there is no processor, or when NV21 conversion yields null.
                try {
                    launchYuvConversion(frame.toYuvFrame()!!)
                    frame.release()
                } catch (e: Throwable) {
                    // conversion failures are reported to the listener
                    frame.release()
                    // Reaches the listener through the collector set up in requestFrame.
                    frameFlow.emit(value = Result.failure(e))
                }
            }
        }
        // The default implementation adapts the frame and passes it to the one-argument overload
        // below.
        super.onFrameCaptured(frame, parameters)
    }

    override fun setSink(sink: VideoSink?) { this.sink = sink }

    override fun onCapturerStarted(success: Boolean) {}

    private fun launchYuvConversion(frame: YuvFrame) = scope.launch {
        frameFlow.emit(value = Result.success(frame))
        frameFlow.resetReplayCache()
    }

    /**
     * Cancels any capture still converting, subscribes a one-shot collector that passes the next
     * result to listener on the main thread, and only then arms captureRequested.
     */
    fun requestFrame(listener: CaptureFrameListener) {
        captureJob?.cancel()

        val logger = PrivatorCoreAV.logger
        logger?.verbose(16, message = "Request frame capture")

        frameFlow.take(1).onEach { result: Result<YuvFrame> ->
            result.onSuccess {
                PrivatorCoreAV.logger?.debug(16, message = "Frame converted to yuv image")
                withContext(Dispatchers.Main) { listener.onSuccess(it) }
            }
            result.onFailure {
                PrivatorCoreAV.logger?.error(16, message = "Converting frame from bytebuffer to yuv image failed with reason=${it.message}")
                withContext(Dispatchers.Main) { listener.onError(it.message ?: "Error while converting to Yuv format.") }
            }
        }.let { flow ->
            // The flow keeps no frame for later, so the collection starts here (undispatched) and only
            // then is the frame requested: a frame converted first would be lost, and the request with it.
            scope.launch(start = CoroutineStart.UNDISPATCHED) { flow.collect() }
        }
        captureRequested.set(true)
    }

    override fun onFrameCaptured(videoFrame: VideoFrame) {
        val frameProcessor = frameProcessor
        if (frameProcessor == null) {
            sink?.onFrame(videoFrame)
            return
        }
        processFrame(frameProcessor, videoFrame)
    }

    private fun processFrame(frameProcessor: FrameProcessor, videoFrame: VideoFrame) {
        // For example, if frame B arrives while frame A is still on the executor, B never reaches
        // the sink.
        if (processing) return
        processing = true
        try {
            videoFrame.retain()
            processorExecutor.submit {
                processFrameOnExecutor(videoFrame, frameProcessor)
            }
        } catch (t: Throwable) {
            // If submit throws, for example after release has shut the executor down, the retain
            // is undone and the flag is cleared so later frames are not all dropped.
            videoFrame.release()
            processing = false
        }
    }

    private fun processFrameOnExecutor(videoFrame: VideoFrame, frameProcessor: FrameProcessor) {
        val input = videoFrame.toNv21Image()
        // A frame not readable as NV21 passes through unprocessed.
        if (input == null) {
            sink?.onFrame(videoFrame)
            videoFrame.release()
            processing = false
            return
        }

        // On processorHandler, a usable bitmap becomes a frame with the original timestamp,
        // otherwise the original frame is sent. Both frames are released once the sink has them,
        // and the bitmap is recycled last, after conversion.
        val drawListener: (Bitmap?) -> Unit = { result ->
            processorHandler.post {
                val newVideoFrame = result
                    ?.takeUnless { it.isRecycled }
                    ?.let { bitmap ->
                        bitmap.toVideoFrame(processorHandler, videoFrame.timestampNs, yuvConverter)
                    }
                sink?.onFrame(newVideoFrame ?: videoFrame)
                newVideoFrame?.release()
                videoFrame.release()
                processing = false
                result?.recycle()
            }
        }
        frameProcessor.applyProcessing(input, processorExecutor, drawListener)
    }

    /**
     * Clearing the flag keeps a frame not yet taken from starting a capture.
     */
    fun cancelCapture() {
        captureRequested.set(false)
        captureJob?.cancel()
    }

    /**
     * Captures stop before the scope is cancelled; the processor, converter and executor are freed
     * afterwards.
     */
    fun release() {
        cancelCapture()
        scope.cancel()
        frameProcessor?.dispose()
        yuvConverter.release()
        processorExecutor.shutdown()
    }
}
