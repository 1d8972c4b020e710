/*
 * Callback wrapper that recycles the downscaled input and its mask before passing the processed
 * bitmap on to the caller.
 */
package com.calmevo.video_extension_virtual_background.segmentation

import android.graphics.Bitmap

internal class BitmapRecyclingCallback(
    private val inputBitmap: Bitmap,
    private val maskBitmap: Bitmap,
    private val callback: (Bitmap) -> Unit
) : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
        inputBitmap.recycle()
        maskBitmap.recycle()
        callback(bitmap)
    }
}
