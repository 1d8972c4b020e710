package com.calmevo.video_core_av.capturer.video

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.SystemClock
import androidx.annotation.IntDef
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

interface VideoFrame {

    /**
     * Object that represents the native YUV frame capture buffer
     */
    val byteArray: ByteArray

    /**
     * Width and height of the video frame
     */
    fun getWidth(): Int
    fun getHeight(): Int

    /**
     * Rotation of the frame in degrees.
     */
    val rotation : Int

    /**
     * Timestamp of when the frame was captured in nanoseconds
     */
    val timestamp: Long

    /**
     * @return the YuvImage containing the capture
     */
    fun get() : YuvImage

    /**
     * Write the captured frame to bitmap and return it using the onSuccess callback.
     * @param onSuccess the callback that returns the Bitmap
     * @param onError the callback called when an exception occurs while creating the Bitmap
     */
    fun writeToBitmap(onSuccess: (Bitmap) -> Unit, onError: (String) -> Unit) = writeToBitmap(
        rect = Rect(0, 0, getWidth(), getHeight()),
        compressionRate = DEFAULT_COMPRESSION_RATE,
        onSuccess = onSuccess,
        onError = onError
    )


    /**
     * Write the captured frame to bitmap and return it using the onSuccess callback.
     * @param rect the crop rect to apply to the Bitmap
     * @param compressionRate the compression rate to apply
     * @param onSuccess the callback that returns the Bitmap
     * @param onError the callback called when an exception occurs while creating the Bitmap
     */
    fun writeToBitmap(rect: Rect, compressionRate: Int, onSuccess: (Bitmap) -> Unit, onError: (String) -> Unit)

    /**
     * Write the captured frame to file and return the result using the onSuccess callback.
     * @param path the path of the file
     * @param onSuccess the callback called when the file has been written successfully
     * @param onError the callback called when an exception occurs during writing
     */
    fun writeToFile(path: String, onSuccess: (File) -> Unit, onError: (String) -> Unit) = writeToFile(
        path = path,
        rect = Rect(0, 0, getWidth(), getHeight()),
        compressionRate = DEFAULT_COMPRESSION_RATE,
        onSuccess = onSuccess,
        onError = onError
    )


    /**
     * Write the captured frame to file and return the result using the onSuccess callback.
     * @param path the path of the file
     * @param rect the crop rect to apply to the Bitmap before the writing
     * @param compressionRate the compression rate to apply
     * @param onSuccess the callback called when the file has been written successfully
     * @param onError the callback called when an exception occurs during writing
     */
    fun writeToFile(
        path: String,
        rect: Rect,
        compressionRate: Int,
        onSuccess: (File) -> Unit,
        onError: (String) -> Unit
    )

    object Format {
        const val NV21 = 17
        const val I420  = 20

        // FormatType limits annotated Int values to NV21 and I420. Its SOURCE retention means the
        // check happens only at compile and lint time.
        @Retention(AnnotationRetention.SOURCE)
        @IntDef(value = [NV21, I420])
        annotation class FormatType
    }

    companion object {
        /**
         * The overloads without a rect or rate use this value together with the full-frame rect.
         */
        const val DEFAULT_COMPRESSION_RATE = 80

        /**
         * convertToVideoFrame picks the I420 or NV21 wrapping from `format`, so planar data must
         * pass I420. The default timestamp is elapsedRealtime in milliseconds, converted to
         * nanoseconds.
         */
        fun create(
            buffer: ByteBuffer,
            width: Int,
            height: Int,
            format: Int = Format.NV21,
            rotation: Int = 0,
            timestamp: Long = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime())
        ): YuvFrame = YuvFrame(
            byteBuffer = buffer,
            width = width,
            height = height,
            format = format,
            rotation = rotation,
            timestamp = timestamp,
            strides = null
        )


        /**
         * Frames built from a bitmap take the GL path in convertToVideoFrame. That path recycles
         * the bitmap after the callback and produces rotation 0.
         */
        fun create(
            bitmap: Bitmap,
            timestamp: Long = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime())
        ): YuvFrame = YuvFrame(
            bitmap = bitmap,
            timestamp = timestamp
        )
    }
}
