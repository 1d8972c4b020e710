// Stand-in for the RenderScript Toolkit's YuvFormat: the YUV layouts yuvToRgbBitmap reads.
package com.google.android.renderscript

enum class YuvFormat {
    NV21
}
