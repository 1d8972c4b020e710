package com.calmevo.video_extension_virtual_background

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.calmevo.video_core_av.PushedFrames
import com.calmevo.video_core_av.capturer.Capturer
import com.calmevo.video_core_av.capturer.capturer
import com.calmevo.video_core_av.capturer.internal.video.processor.FrameProcessor
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality
import com.calmevo.video_core_av.eventually
import com.calmevo.video_extension_virtual_background.blur.BlurVirtualBackgroundProcessor
import com.calmevo.video_extension_virtual_background.image.ImageVirtualBackgroundProcessor
import com.calmevo.video_extension_virtual_background.image.virtualBackgrounds
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/** A camera capturer's frames through the virtual background processors, as an input's effect sets them. */
@RunWith(RobolectricTestRunner::class)
class VirtualBackgroundTest {

    @get:Rule
    val folder = TemporaryFolder()

    /** Starts a capturer of [width]x[height] frames with [processor] on its dispatcher. */
    private class ProcessedCapturer(width: Int, height: Int, processor: FrameProcessor) {
        val frames = PushedFrames(FrameQuality(width, height, 15))
        val capturer: Capturer = capturer { video = { frameProvider = frames } }
        /** Frames on the track of the input's size, drawn from a processed bitmap. */
        val processed = AtomicInteger()

        init {
            capturer.start()
            capturer.video!!.frameDispatcher!!.frameProcessor = processor
            capturer.stream.mediaStream!!.videoTracks.single().addSink { frame ->
                // The pushed frames are grey; a frame made back from the processed bitmap is not
                // (the stand-in converter has no GL to read the bitmap's texture and leaves it black).
                val i420 = frame.buffer.toI420()!!
                if (frame.rotatedWidth == width && frame.rotatedHeight == height && i420.dataY.get(0) != 0x80.toByte()) processed.incrementAndGet()
                i420.release()
            }
        }

        fun awaitProcessed(count: Int, what: String) {
            val target = processed.get() + count
            eventually(what) {
                frames.push()
                processed.get() >= target
            }
        }
    }

    private fun image(name: String, width: Int, height: Int): Uri {
        val file = File(folder.root, name)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun blurredFramesKeepTheInputSize() {
        assertTrue(CoreAVVirtualBackground.isAvailable)
        val camera = ProcessedCapturer(64, 48, BlurVirtualBackgroundProcessor(.5f))
        camera.awaitProcessed(3, "three blurred 64x48 frames")
        camera.capturer.destroy()
    }

    @Test
    fun imageBackgroundIsCroppedToTheFrame() {
        // Same aspect ratio as the frame, then a portrait frame with a less tall portrait image.
        for ((frame, image) in listOf((128 to 72) to image("wide.png", 192, 108), (72 to 128) to image("photo.png", 108, 135))) {
            val camera = ProcessedCapturer(frame.first, frame.second, ImageVirtualBackgroundProcessor(image))
            // The first frames get a placeholder background while the image loads.
            eventually("the ${frame.first}x${frame.second} crop of $image") {
                camera.frames.push()
                virtualBackgrounds[image] != null
            }
            val crop = virtualBackgrounds[image]!!
            assertTrue(crop.width == frame.first && crop.height == frame.second)
            camera.awaitProcessed(2, "two ${frame.first}x${frame.second} frames over $image")
            camera.capturer.destroy()
        }
    }

    @Test
    fun unreadableImageLeavesThePlaceholder() {
        val missing = Uri.fromFile(File(folder.root, "missing.png"))
        val camera = ProcessedCapturer(64, 48, ImageVirtualBackgroundProcessor(missing))
        camera.awaitProcessed(5, "frames over the placeholder")
        assertNull(virtualBackgrounds[missing])
        camera.capturer.destroy()
    }
}
