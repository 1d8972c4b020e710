/*
 * Tests a capturer that runs on PushedFrames. Pushed grey I420 frames must appear on the stream's
 * single video track. A frame processor set on the frame dispatcher gets each frame as an NV21
 * image, and the bitmap it returns replaces the frame on the track. A frame taken through
 * captureFrame comes back as NV21 and can be written to a file. Each test starts the capturer
 * before it reads the stream or dispatcher, and destroys it at the end.
 */
package com.calmevo.video_core_av.capturer

import android.graphics.Bitmap
import android.graphics.ImageFormat
import com.calmevo.video_core_av.PushedFrames
import com.calmevo.video_core_av.capturer.internal.video.processor.FrameProcessor
import com.calmevo.video_core_av.capturer.internal.video.processor.Nv21Image
import com.calmevo.video_core_av.capturer.video.CaptureFrameListener
import com.calmevo.video_core_av.capturer.video.VideoFrame
import com.calmevo.video_core_av.capturer.video.YuvFrame
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality
import com.calmevo.video_core_av.eventually
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/** A capturer over a custom frame provider: its frames reach the stream's track and can be processed and snapshotted (J2, J3, J6, J7, J8). */
@RunWith(RobolectricTestRunner::class)
class CapturerTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun pushedFramesReachTheStreamsVideoTrack() {
        val frames = PushedFrames()
        val capturer = capturer { video = { frameProvider = frames } }
        capturer.start()
        assertTrue(capturer.state.value is Capturer.State.Started)
        val received = AtomicInteger()
        // The sink counts only frames of the pushed 64x48 size, so a count of 2 ties to the two
        // push() calls.
        capturer.stream.mediaStream!!.videoTracks.single().addSink { frame ->
            if (frame.rotatedWidth == 64 && frame.rotatedHeight == 48) received.incrementAndGet()
        }
        frames.push()
        frames.push()
        eventually("two frames on the track") { received.get() == 2 }
        capturer.destroy()
        assertEquals(Capturer.State.Stopped, capturer.state.value)
        assertNull(capturer.stream.mediaStream)
    }

    @Test
    fun frameProcessorsBitmapReplacesTheFrameOnTheTrack() {
        val frames = PushedFrames()
        val capturer = capturer { video = { frameProvider = frames } }
        capturer.start()
        val processed = AtomicReference<Nv21Image>()
        // The processor records the image it gets and hands back a 32x24 bitmap through the
        // executor it is given.
        capturer.video!!.frameDispatcher!!.frameProcessor = object : FrameProcessor {
            override fun applyProcessing(image: Nv21Image, executor: Executor, callback: (Bitmap) -> Unit) {
                processed.set(image)
                executor.execute { callback(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888)) }
            }

            override fun dispose() = Unit
        }
        val widths = CopyOnWriteArrayList<Int>()
        capturer.stream.mediaStream!!.videoTracks.single().addSink { widths += it.rotatedWidth }
        // Each poll pushes a frame, until a frame 32 wide (the bitmap's width) reaches the track.
        // This way the test does not depend on which push gets processed first.
        eventually("a processed frame on the track") {
            frames.push()
            32 in widths
        }
        // The processor saw the frame at its pushed size of 64x48, not at the bitmap's size.
        assertEquals(64, processed.get().width)
        assertEquals(48, processed.get().height)
        capturer.destroy()
    }

    @Test
    fun frameOfOddWidthReachesTheFrameProcessor() {
        // push() would size its buffer as 5*3*3/2 = 22 bytes by integer division. So the test
        // dispatches a 27-byte buffer of its own instead.
        val frames = PushedFrames(FrameQuality(5, 3, 15))
        val capturer = capturer { video = { frameProvider = frames } }
        capturer.start()
        val processed = AtomicReference<Nv21Image>()
        capturer.video!!.frameDispatcher!!.frameProcessor = object : FrameProcessor {
            override fun applyProcessing(image: Nv21Image, executor: Executor, callback: (Bitmap) -> Unit) = processed.set(image)
            override fun dispose() = Unit
        }
        // NV21 of 5x3: 15 luma bytes, then 2 rows of 3 interleaved chroma pairs.
        eventually("a processed frame") {
            // Each poll dispatches a frame until the processor has recorded one; the buffer is all
            // zeros and only its size matters here.
            frames.dispatcher!!.dispatch(VideoFrame.create(ByteBuffer.allocateDirect(27), 5, 3))
            processed.get() != null
        }
        assertEquals(5, processed.get().width)
        assertEquals(27, processed.get().byteArray.size)
        capturer.destroy()
    }

    @Test
    fun capturedFrameIsWrittenToAFile() {
        val frames = PushedFrames()
        val capturer = capturer { video = { frameProvider = frames } }
        capturer.start()
        val captured = AtomicReference<VideoFrame>()
        // The listener is registered before any frame exists, so the poll keeps pushing frames
        // until onSuccess has run.
        frames.captureFrame(object : CaptureFrameListener {
            override fun onSuccess(frame: VideoFrame) = captured.set(frame)
            override fun onError(message: String) = throw AssertionError(message)
        })
        eventually("a captured frame") {
            frames.push()
            captured.get() != null
        }
        // The grey I420 frame comes back as NV21 of the same size and colour.
        val frame = captured.get() as YuvFrame
        assertEquals(64, frame.width)
        assertEquals(48, frame.height)
        assertEquals(ImageFormat.NV21, frame.yuvFormat)
        // 64*48*3/2 = 4608 bytes, each one 0x80, the same value push() fills the I420 buffer with.
        assertTrue(frame.yuvData.size == 64 * 48 * 3 / 2 && frame.yuvData.all { it == 0x80.toByte() })
        val written = AtomicReference<File>()
        // The test never creates the snapshots subfolder, so the isFile check below also covers
        // that folder being made.
        val path = File(folder.root, "snapshots/frame.jpg").path
        frame.writeToFile(path, { written.set(it) }, { throw AssertionError(it) })
        eventually("the file written") { written.get() != null }
        // Robolectric has no JPEG encoder behind YuvImage.compressToJpeg, so the file stays empty here.
        assertEquals(path, written.get().path)
        assertTrue(written.get().isFile)
        capturer.destroy()
    }
}
