/*
 * Wraps camera frame data as a YuvImage that also serves as a VideoFrame, and turns it into a
 * JPEG, either decoded back to a Bitmap or written to a file. A frame is built from a byte array,
 * from a ByteBuffer whose remaining bytes are copied, or from a Bitmap that is compressed in place
 * of the YUV data. Both write methods run on one background thread shared by all frames and post
 * success or error to the main looper.
 */
package com.calmevo.video_core_av.capturer.video

import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat.JPEG
import android.graphics.BitmapFactory
import android.graphics.ImageFormat.NV21
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Looper
import com.calmevo.video_core_av.capturer.internal.video.utils.toNv21Array
import com.calmevo.video_core_av.capturer.internal.video.utils.wrapAsI420Buffer
import com.calmevo.video_utils.WeakHandler
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Video frame backed by YUV image data.
 */
class YuvFrame internal constructor(
    override val byteArray: ByteArray,
    format: Int,
    val frameWidth: Int,
    val frameHeight: Int,
    override val rotation: Int = 0,
    override val timestamp: Long = 0L,
    strides: IntArray?,
) : YuvImage(
    byteArray,
    format,
    frameWidth,
    frameHeight,
    strides
), VideoFrame {

    override fun getWidth(): Int = frameWidth

    override fun getHeight(): Int = frameHeight

    /**
     * When the Bitmap constructor sets this, both write methods compress this bitmap and do not
     * use the YUV bytes or cutRegion.
     */
    internal var bitmap: Bitmap? = null
    internal var byteBuffer: ByteBuffer? = null

    internal constructor(
        byteBuffer: ByteBuffer,
        format: Int,
        width: Int,
        height: Int,
        rotation: Int = 0,
        timestamp: Long = 0L,
        strides: IntArray?
    ) : this(
        ByteArray(byteBuffer.remaining()).also { byteBuffer.get(it) },
        format,
        width,
        height,
        rotation,
        timestamp,
        strides
    ) {
        // Keeps the source buffer; the copy above has already moved its position to its limit.
        this.byteBuffer = byteBuffer
    }

    internal constructor(
        bitmap: Bitmap,
        timestamp: Long = 0L
    ) : this(byteArrayOf(), NV21, bitmap.width, bitmap.height, timestamp = timestamp, strides = null) {
        this.bitmap = bitmap
    }

    /**
     * Returns the largest power of two that still leaves half the image above both requested
     * sizes; for 1920x1080 with a request of 480x270, the halves 960x540 give 2, because 540/2 is
     * not above 270.
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        // Raw height and width of image
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {

            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    private fun decodeSampledBitmapFromResource(
        data: ByteArray,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap = with(BitmapFactory.Options()) {
        // The first pass only fills outWidth and outHeight, so the sample size is chosen before
        // any pixels are allocated; the second decode below reads pixels at that size.
        inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(data, 0, data.size, this)
        inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)
        inJustDecodeBounds = false

        BitmapFactory.decodeByteArray(data, 0, data.size, this)
    }

    override fun get(): YuvImage = this

    /**
     * Builds a JPEG in memory, then decodes it at a requested size equal to the frame size, so the
     * sample size stays 1 whenever the JPEG is no larger than the frame. Any exception from
     * compression, conversion or decoding goes to onError with its message.
     */
    override fun writeToBitmap(cutRegion: Rect, quality: Int, onSuccess: (Bitmap) -> Unit, onError: (String) -> Unit) {
        backgroundExecutor.submit {
            runCatching {
                val bitmapOutputStream = ByteArrayOutputStream()
                bitmap?.compress(JPEG, quality, bitmapOutputStream) ?: run {
                    // For yuvFormat 20, the data is converted through an I420 wrapper into an NV21
                    // array using the frame's rotation, and a new NV21 YuvImage is compressed;
                    // other formats compress this image directly.
                    if (yuvFormat == 20) {
                        val nv21 = wrapAsI420Buffer().toNv21Array(rotation)
                        YuvImage(nv21, NV21, frameWidth, frameHeight, null).compressToJpeg(cutRegion, quality, bitmapOutputStream)
                    } else this.compressToJpeg(cutRegion, quality, bitmapOutputStream)
                }
                val jpegByteArray = bitmapOutputStream.toByteArray()
                val result = decodeSampledBitmapFromResource(jpegByteArray, frameWidth, frameHeight)
                bitmapOutputStream.flush()
                bitmapOutputStream.close()
                // Results are posted to the main looper, so callbacks never run on the background
                // thread.
                mainExecutor.post {
                    onSuccess(result)
                }
            }.onFailure { error ->
                mainExecutor.post {
                    onError(error.message ?: "Error converting YUV to bitmap")
                }
            }
        }
    }

    /**
     * Writes the JPEG straight into the file at path after creating any missing parent folders;
     * use closes the stream even if compression throws.
     */
    override fun writeToFile(
        path: String,
        cutRegion: Rect,
        quality: Int,
        onSuccess: (File) -> Unit,
        onError: (String) -> Unit
    ) {
        backgroundExecutor.submit {
            runCatching {
                val file = File(path)
                file.parentFile?.mkdirs()
                // createNewFile leaves an existing file in place, and FileOutputStream then
                // overwrites its contents.
                file.createNewFile()
                FileOutputStream(file).use { bitmapOutputStream ->
                    bitmap?.compress(JPEG, quality, bitmapOutputStream) ?: run {
                        if (yuvFormat == 20) {
                            val nv21 = wrapAsI420Buffer().toNv21Array(rotation)
                            YuvImage(
                                nv21,
                                NV21,
                                frameWidth,
                                frameHeight,
                                null
                            ).compressToJpeg(cutRegion, quality, bitmapOutputStream)
                        } else this.compressToJpeg(cutRegion, quality, bitmapOutputStream)
                    }
                    bitmapOutputStream.flush()
                }
                mainExecutor.post {
                    onSuccess(file)
                }
            }.onFailure { error ->
                mainExecutor.post {
                    onError(error.message ?: "Error converting YUV to bitmap")
                }
            }
        }
    }

    private companion object {
        /**
         * All frames share one single-thread executor, so writes run one at a time, in
         * submission order.
         */
        private val backgroundExecutor: ExecutorService by lazy {
            Executors.newSingleThreadExecutor()
        }
    }

    /**
     * Created lazily for each frame on first use and bound to the main looper.
     */
    private val mainExecutor: WeakHandler by lazy {
        WeakHandler(Looper.getMainLooper())
    }
}
