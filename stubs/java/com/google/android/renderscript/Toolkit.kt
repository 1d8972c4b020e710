// Stand-in for the RenderScript Intrinsics Replacement Toolkit (not published): NV21 to bitmap, blur, blend and resize done in Kotlin on ARGB pixels.
package com.google.android.renderscript

import android.graphics.Bitmap
import kotlin.math.exp
import kotlin.math.roundToInt

/**
 * Everything runs single-threaded in Kotlin, while the real Toolkit runs native code on a thread
 * pool. Only NV21 is accepted, although the real YuvFormat also offers YV12. blur uses sigma = 0.4
 * * radius, whereas RenderScript's blur uses 0.4 * radius + 0.6, so the same radius blurs less
 * here: radius 5 gives sigma 2 instead of 2.6. resize samples bilinearly, where the real Toolkit
 * interpolates bicubically. blur, blend and resize take none of the real Toolkit's optional
 * restriction arguments.
 */
object Toolkit {

    /** Converts NV21 bytes (Y plane, then interleaved V,U at half resolution) to an ARGB_8888 bitmap. */
    fun yuvToRgbBitmap(inputArray: ByteArray, sizeX: Int, sizeY: Int, format: YuvFormat): Bitmap {
        require(format == YuvFormat.NV21) { "Unsupported YUV format $format" }
        require(inputArray.size >= sizeX * sizeY + 2 * ((sizeX + 1) / 2) * ((sizeY + 1) / 2)) {
            "The input array is too small for a ${sizeX}x$sizeY NV21 image"
        }
        val pixels = IntArray(sizeX * sizeY)
        val chromaStart = sizeX * sizeY
        val chromaRow = (sizeX + 1) / 2 * 2
        for (y in 0 until sizeY) {
            for (x in 0 until sizeX) {
                val luma = (inputArray[y * sizeX + x].toInt() and 0xff) - 16
                val at = chromaStart + (y / 2) * chromaRow + (x / 2) * 2
                val cr = (inputArray[at].toInt() and 0xff) - 128
                val cb = (inputArray[at + 1].toInt() and 0xff) - 128
                val r = clamp((298 * luma + 409 * cr + 128) shr 8)
                val g = clamp((298 * luma - 100 * cb - 208 * cr + 128) shr 8)
                val b = clamp((298 * luma + 516 * cb + 128) shr 8)
                pixels[y * sizeX + x] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, sizeX, 0, 0, sizeX, sizeY)
        }
    }

    /** A Gaussian blur of the given radius (1 to 25) into a new bitmap. */
    fun blur(inputBitmap: Bitmap, radius: Int = 5): Bitmap {
        require(radius in 1..25) { "The radius should be between 1 and 25. $radius provided." }
        val width = inputBitmap.width
        val height = inputBitmap.height
        val sigma = radius * 0.4f
        val kernel = FloatArray(2 * radius + 1) { exp(-((it - radius) * (it - radius)) / (2 * sigma * sigma)) }
        val sum = kernel.sum()
        for (i in kernel.indices) kernel[i] /= sum
        val source = pixels(inputBitmap)
        val pass = IntArray(width * height)
        val result = IntArray(width * height)
        convolve(source, pass, width, height, kernel, radius, horizontal = true)
        convolve(pass, result, width, height, kernel, radius, horizontal = false)
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            setPixels(result, 0, width, 0, 0, width, height)
        }
    }

    /** Blends sourceBitmap into destBitmap in place; both must have the same size. */
    fun blend(mode: BlendingMode, sourceBitmap: Bitmap, destBitmap: Bitmap) {
        require(sourceBitmap.width == destBitmap.width && sourceBitmap.height == destBitmap.height) {
            "The source and destination bitmaps should have the same size"
        }
        val src = pixels(sourceBitmap)
        val dst = pixels(destBitmap)
        for (i in dst.indices) {
            val srcAlpha = (src[i] ushr 24) / 255f
            val dstAlpha = (dst[i] ushr 24) / 255f
            dst[i] = when (mode) {
                BlendingMode.DST_IN -> withAlpha(dst[i], dstAlpha * srcAlpha)
                BlendingMode.DST_OVER -> over(dst[i], dstAlpha, src[i], srcAlpha)
            }
        }
        destBitmap.setPixels(dst, 0, destBitmap.width, 0, 0, destBitmap.width, destBitmap.height)
    }

    /** Resizes with bilinear sampling into a new bitmap. */
    fun resize(inputBitmap: Bitmap, outputSizeX: Int, outputSizeY: Int): Bitmap {
        require(outputSizeX > 0 && outputSizeY > 0) { "The output size should be positive" }
        val width = inputBitmap.width
        val height = inputBitmap.height
        val source = pixels(inputBitmap)
        val result = IntArray(outputSizeX * outputSizeY)
        val scaleX = width.toFloat() / outputSizeX
        val scaleY = height.toFloat() / outputSizeY
        for (y in 0 until outputSizeY) {
            val fy = ((y + 0.5f) * scaleY - 0.5f).coerceIn(0f, (height - 1).toFloat())
            val y0 = fy.toInt()
            val y1 = minOf(y0 + 1, height - 1)
            val wy = fy - y0
            for (x in 0 until outputSizeX) {
                val fx = ((x + 0.5f) * scaleX - 0.5f).coerceIn(0f, (width - 1).toFloat())
                val x0 = fx.toInt()
                val x1 = minOf(x0 + 1, width - 1)
                val wx = fx - x0
                var color = 0
                for (shift in intArrayOf(24, 16, 8, 0)) {
                    fun c(px: Int) = ((px ushr shift) and 0xff).toFloat()
                    val top = c(source[y0 * width + x0]) * (1 - wx) + c(source[y0 * width + x1]) * wx
                    val bottom = c(source[y1 * width + x0]) * (1 - wx) + c(source[y1 * width + x1]) * wx
                    color = color or (clamp((top * (1 - wy) + bottom * wy).roundToInt()) shl shift)
                }
                result[y * outputSizeX + x] = color
            }
        }
        return Bitmap.createBitmap(outputSizeX, outputSizeY, Bitmap.Config.ARGB_8888).apply {
            setPixels(result, 0, outputSizeX, 0, 0, outputSizeX, outputSizeY)
        }
    }

    private fun pixels(bitmap: Bitmap) = IntArray(bitmap.width * bitmap.height).also {
        bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    }

    private fun convolve(input: IntArray, output: IntArray, width: Int, height: Int, kernel: FloatArray, radius: Int, horizontal: Boolean) {
        for (y in 0 until height) {
            for (x in 0 until width) {
                var a = 0f
                var r = 0f
                var g = 0f
                var b = 0f
                for (k in -radius..radius) {
                    val px = if (horizontal) input[y * width + (x + k).coerceIn(0, width - 1)]
                    else input[(y + k).coerceIn(0, height - 1) * width + x]
                    val weight = kernel[k + radius]
                    a += (px ushr 24) * weight
                    r += ((px ushr 16) and 0xff) * weight
                    g += ((px ushr 8) and 0xff) * weight
                    b += (px and 0xff) * weight
                }
                output[y * width + x] = (clamp(a.roundToInt()) shl 24) or (clamp(r.roundToInt()) shl 16) or
                    (clamp(g.roundToInt()) shl 8) or clamp(b.roundToInt())
            }
        }
    }

    private fun withAlpha(color: Int, alpha: Float) = (clamp((alpha * 255).roundToInt()) shl 24) or (color and 0xffffff)

    /** dst over src with straight (non-premultiplied) colours, as Bitmap.getPixels gives them. */
    private fun over(dst: Int, dstAlpha: Float, src: Int, srcAlpha: Float): Int {
        val outAlpha = dstAlpha + srcAlpha * (1 - dstAlpha)
        if (outAlpha == 0f) return 0
        var color = clamp((outAlpha * 255).roundToInt()) shl 24
        for (shift in intArrayOf(16, 8, 0)) {
            val d = (dst ushr shift) and 0xff
            val s = (src ushr shift) and 0xff
            color = color or (clamp(((d * dstAlpha + s * srcAlpha * (1 - dstAlpha)) / outAlpha).roundToInt()) shl shift)
        }
        return color
    }

    private fun clamp(value: Int) = value.coerceIn(0, 255)
}
