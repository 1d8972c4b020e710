/*
 * Converts frames between WebRTC buffers and NV21 or I420 byte layouts, and turns bitmaps into
 * WebRTC frames through an OpenGL texture. toNv21Array copies an I420 buffer into an NV21 array
 * and can rotate it by quarter turns, using rotatedIndex to map each output pixel back to its
 * source byte. toYuvFrame wraps that array, while toNv21Image makes its own unrotated copy, and
 * both release the I420 buffer once the bytes are copied. In the other direction,
 * convertToVideoFrame either wraps a frame's raw bytes or, for bitmap frames, goes through
 * toVideoFrame, which uploads the bitmap into a texture sampled with the shared flipMatrix.
 */
package com.calmevo.video_core_av.capturer.internal.video.utils

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import android.opengl.GLUtils
import android.os.Handler
import android.os.SystemClock
import com.calmevo.video_core_av.capturer.internal.video.processor.Nv21Image
import com.calmevo.video_core_av.capturer.video.VideoFrame.Format
import com.calmevo.video_core_av.capturer.video.YuvFrame
import java.nio.Buffer
import java.nio.ByteBuffer
import org.webrtc.JavaI420Buffer
import org.webrtc.JniCommon
import org.webrtc.NV21Buffer
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.YuvConverter

/**
 * Created once on first use and shared by every caller of flipMatrix; postScale(1, -1) mirrors the
 * y axis.
 */
private val flipMatrixLazy: Lazy<Matrix> = lazy {
    Matrix().apply {
        postScale(1f, -1f)
    }
}

private fun isQuarterTurn(rotation: Int): Boolean = rotation == 90 || rotation == 270

/**
 * Copies the three I420 planes into a packed NV21 array: width*height Y bytes followed by
 * interleaved V/U pairs, rotated by 0, 90, 180 or 270 degrees. The array always holds
 * width*height*3/2 bytes, and for quarter turns each output row is height bytes long.
 */
internal fun VideoFrame.I420Buffer.toNv21Array(rotation: Int): ByteArray {
    val byteArraySize: Int = width * height * 3 / 2
    val byteArray = ByteArray(size = byteArraySize)

    fun fillRotatedNv21() {
        val yDataSize: Int = width * height

        val isQuarterTurn = isQuarterTurn(rotation)
        // A quarter turn swaps the output dimensions, so source row r, column c lands at output
        // column r of row c; a 4x2 source turned 90 degrees gives 4 rows of 2 bytes.
        val rowStride = if (isQuarterTurn) height else width

        for (yRowIndex in 0 until height) {
            for (yColumnIndex in 0 until width) {
                val pixelOffset = if (isQuarterTurn) yRowIndex else yColumnIndex
                val lineOffset = (if (isQuarterTurn) yColumnIndex else yRowIndex) * rowStride

                // create the nv21 rotated Y data
                byteArray[pixelOffset + lineOffset] = dataY[rotatedIndex(rotation, yRowIndex, yColumnIndex, false, strideY)]

                // create the nv21 rotated VU data
                if (yColumnIndex < width / 2 && yRowIndex < height / 2) {
                    // Here the loop's row and column serve as chroma coordinates; each output
                    // chroma row after the Y plane holds rowStride/2 V/U pairs, or rowStride
                    // bytes.
                    val vuIndex = (lineOffset / 2 + pixelOffset) * 2 + yDataSize
                    // NV21 stores V before U in each pair.
                    byteArray[vuIndex] = dataV[rotatedIndex(
                        rotation,
                        yRowIndex,
                        yColumnIndex,
                        true,
                        strideV
                    )]
                    byteArray[vuIndex + 1] = dataU[rotatedIndex(
                        rotation,
                        yRowIndex,
                        yColumnIndex,
                        true,
                        strideU
                    )]
                }
            }
        }
    }

    // Unrotated, unpadded Y data is copied in one bulk read, while chroma is still read through
    // its own strides.
    if (strideY == width && rotation == 0) { // Fast path for non-rotated and unpadded data
        // This relative get advances dataY's position by width*height; the chroma reads below use
        // absolute indexes and leave positions unchanged.
        dataY.get(byteArray, 0, width * height)

        var yDataSize: Int = width * height
        val rowStride: Int = strideV
        var yRowIndex = 0

        while (yRowIndex < height / 2) {
            var yColumnIndex = 0

            while (yColumnIndex < width / 2) {
                byteArray[yDataSize++] = dataV.get((yRowIndex * rowStride + yColumnIndex))
                byteArray[yDataSize++] = dataU.get((yRowIndex * strideU + yColumnIndex))
                yColumnIndex++
            }

            yRowIndex++
        }
    } else { // Generic Code path for rotated data
        // Also taken for rotation 0 when strideY is padded, where rotatedIndex keeps rows and
        // columns and only applies the stride.
        fillRotatedNv21()
    }
    return byteArray
}

/**
 * Maps an output position to a source byte index in luma or chroma plane units. For a 4x2 luma
 * plane at rotation 90, row 0 column 0 reads source row 1 column 0, which is index 0 + 1*stride.
 */
private fun VideoFrame.I420Buffer.rotatedIndex(rotation: Int, row: Int, column: Int, isChroma: Boolean, stride: Int): Int {
    val w: Int = if (isChroma) width / 2 else width
    val h: Int = if (isChroma) height / 2 else height
    val rowWith0Rotation = row
    val rowWith180Rotation: Int = h - 1 - row
    val columnWith180Rotation: Int = w - 1 - column
    val columnWith0Rotation = column

    // Rows flip for 90 and 180, and columns flip for 180 and 270.
    val yRow: Int = if (rotation % 270 == 0) rowWith0Rotation else rowWith180Rotation
    val yColumn: Int = (if (rotation >= 180) columnWith180Rotation else columnWith0Rotation)

    return yColumn + yRow * stride
}

/**
 * Copies the frame into an NV21 YuvFrame. When applyRotation is set, the bytes are rotated and the
 * dimensions swapped, but the rotation field keeps the frame's original angle either way. Returns
 * null when the buffer cannot convert to I420.
 */
internal fun VideoFrame.toYuvFrame(applyRotation: Boolean = true): YuvFrame? =
    buffer.toI420()?.run {
        // release() here targets the I420 copy from toI420, not this frame, and runs once the NV21
        // bytes are built.
        YuvFrame(
            byteArray = toNv21Array(rotation = if (applyRotation) rotation else 0),
            format = Format.NV21,
            frameWidth = if (applyRotation) rotatedWidth else width,
            frameHeight = if (applyRotation) rotatedHeight else height,
            rotation = rotation,
            timestamp = timestampNs,
            strides = null
        ).also { release() }
    }

/**
 * Hands onComplete a WebRTC frame built from this YuvFrame. Raw bytes are wrapped without
 * rendering; otherwise the bitmap path runs, which needs a current GL context.
 */
internal fun YuvFrame.convertToVideoFrame(handler: Handler, yuvConverter: YuvConverter, onComplete: (VideoFrame?) -> Unit) {
    if (bitmap == null && byteBuffer != null) {
        val videoFrame: VideoFrame? = if (yuvFormat == Format.I420) VideoFrame(
            wrapAsI420Buffer {
                // Both wrapped buffers pass byteBuffer to nativeFreeByteBuffer when they are
                // released, so the created frame owns that freeing.
                JniCommon.nativeFreeByteBuffer(byteBuffer)
            },
            rotation, timestamp
        )
        else VideoFrame(
            NV21Buffer(yuvData, frameWidth, frameHeight) {
                JniCommon.nativeFreeByteBuffer(byteBuffer)
            },
            rotation, timestamp
        )
        return onComplete.invoke(videoFrame)
    }
    // Reached when a bitmap is set or byteBuffer is null; bitmap!! throws if both are missing.
    val videoFrame = bitmap!!.toVideoFrame(handler, timestamp = timestamp, yuvConverter = yuvConverter)
    onComplete.invoke(videoFrame)
    // The bitmap is recycled and the frame released right after the callback, so onComplete must
    // retain the frame to use it later.
    bitmap!!.recycle()
    videoFrame?.release()
}

/**
 * Copies yuvData into a direct buffer and exposes it as three packed planes, running onRelease
 * when the wrapper is released.
 */
internal fun YuvFrame.wrapAsI420Buffer(onRelease: (() -> Unit)? = null): JavaI420Buffer {
    // copy the yuv data into a direct buffer and slice it into the Y, U and V planes
    val byteBuffer: ByteBuffer = ByteBuffer.allocateDirect(yuvData.size)
    byteBuffer.put(yuvData)
    val ySize = frameWidth * frameHeight
    val uvSize = ySize / 4
    val byteBufferYPosition = 0
    val byteBufferYLimit = ySize
    val byteBufferYStride = frameWidth

    // The planes sit back to back: for 4x2, Y covers bytes 0 to 8 with stride 4, then U covers 8
    // to 10 and V covers 10 to 12, each with stride 2.
    val byteBufferUPosition = byteBufferYPosition + ySize
    val byteBufferULimit = byteBufferUPosition + uvSize
    val byteBufferUStride = frameWidth / 2

    val byteBufferVPosition = byteBufferUPosition + uvSize
    val byteBufferVLimit = byteBufferVPosition + uvSize
    val byteBufferVStride = frameWidth / 2
    (byteBuffer as Buffer).position(byteBufferYPosition)
    (byteBuffer as Buffer).limit(byteBufferYLimit)
    // After put, the position sits at the end, so each slice needs its position and limit set
    // first. Calling these through Buffer keeps them valid on runtimes where ByteBuffer lacks the
    // covariant overrides.
    val byteBufferY: ByteBuffer = byteBuffer.slice()
    (byteBuffer as Buffer).position(byteBufferUPosition)
    (byteBuffer as Buffer).limit(byteBufferULimit)
    val byteBufferU: ByteBuffer = byteBuffer.slice()
    (byteBuffer as Buffer).position(byteBufferVPosition)
    (byteBuffer as Buffer).limit(byteBufferVLimit)
    val byteBufferV: ByteBuffer = byteBuffer.slice()
    return JavaI420Buffer.wrap(
        frameWidth, frameHeight,
        byteBufferY, byteBufferYStride,
        byteBufferU, byteBufferUStride,
        byteBufferV, byteBufferVStride
    ) {
        // The copy is a JVM direct buffer, which the garbage collector frees.
        onRelease?.invoke()
    }
}

/**
 * Returns the same Matrix instance on every access, so changing it changes every later texture
 * frame.
 */
internal val flipMatrix: Matrix get() = flipMatrixLazy.value

/**
 * Converter from bitmap to webrtc VideoFrame
 *
 * @param handler used to create the VideoFrame.TextureBuffer
 * @param timestamp the timestamp of the VideoFrame
 * @return the VideoFrame generated from the Bitmap or null in case of failure
 * @see VideoFrame.TextureBuffer
 */
internal fun Bitmap.toVideoFrame(handler: Handler, timestamp: Long? = SystemClock.elapsedRealtimeNanos(), yuvConverter: YuvConverter): VideoFrame? {
    /*
    Create the texture that will be used to pass the Bitmap to the VideoFrame
     */
    val textureId = IntArray(1)
    // These GLES20 calls need a current OpenGL context on the calling thread.
    GLES20.glGenTextures(1, textureId, 0)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0])
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
    // Uploads the bitmap's pixels into the bound texture at mip level 0, and nearest filtering
    // avoids blending neighbouring samples.
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, this, 0)

    // Create the TextureBuffer

    val rgbTextureBuffer =
        TextureBufferImpl(width, height, VideoFrame.TextureBuffer.Type.RGB, textureId[0], flipMatrix, handler, yuvConverter, null)

    // Convert the TextureBuffer from RGB to I420
    val i420Buffer: VideoFrame.I420Buffer? = yuvConverter.convert(rgbTextureBuffer)

    // The I420 result is a separate buffer, so the RGB texture can be released and deleted right
    // after conversion.
    rgbTextureBuffer.release()
    GLES20.glDeleteTextures(1, textureId, 0)
    // The frame always has rotation 0, and a null timestamp throws at the !!.
    return if (i420Buffer != null) VideoFrame(i420Buffer, 0, timestamp!!) else null
}

/**
 * Copies the frame into an NV21 Nv21Image without rotating it, rounding chroma dimensions up for
 * odd sizes. Returns null when toI420 fails.
 */
internal fun VideoFrame.toNv21Image(): Nv21Image? = buffer.toI420()?.run {
    val width = width
    val height = height

    val dataY = dataY
    val dataU = dataU
    val dataV = dataV

    val strideY = strideY
    val strideU = strideU
    val strideV = strideV

    val ySize = width * height
    // The chroma size rounds up for odd sizes. For 5x3, uvWidth is 3, uvHeight is 2, and the array
    // holds 6*2 + 15 = 27 bytes.
    val uvWidth = (width + 1) / 2
    val uvHeight = (height + 1) / 2
    val nv21Data = ByteArray(2 * uvWidth * uvHeight + ySize)

    for (i in 0 until height)
        for (j in 0 until width) {
            // Reading through the strides drops any row padding in the source planes.
            nv21Data[i * width + j] = dataY[i * strideY + j]
            if (i < uvHeight && j < uvWidth) {
                // Each chroma row takes 2*uvWidth bytes, with V at even offsets and U at odd ones;
                // for 5x3, sample i=1, j=2 writes V at 25 and U at 26.
                nv21Data[ySize + 2 * j + i * 2 * uvWidth + 1] = dataU[i * strideU + j]
                nv21Data[ySize + 2 * j + i * 2 * uvWidth] = dataV[i * strideV + j]
            }
        }

    // Releases the I420 copy from toI420 once all bytes are copied.
    release()

    // The rotation is passed along but not applied to the bytes.
    Nv21Image(nv21Data, width, height, rotation)
}
