/*
 * Draws a view's current pixels onto a canvas the caller supplies. For Flutter hosts on API 24 and
 * up, PixelCopy first copies the first SurfaceView found under the content root, using the
 * dispatcher's handler. It draws that copy at the surface view's screen position and then draws
 * the view on top, so onCompleted fires later from the copy callback. In every other case both the
 * drawing and onCompleted happen synchronously inside capture.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.application

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import com.calmevo.video_core_av.capturer.video.dispatcher.FrameDispatcher

internal class ViewFrameCapturer(val view: View) {

    private val surfaceView by lazy { findSurfaceView(contentRoot)!! }

    private val contentRoot: ViewGroup by lazy { view.findViewById<ViewGroup>(android.R.id.content)!! }

    // Resolves the surface view eagerly when the host is a Flutter app
    private val isFlutter by lazy {
        runCatching {
            // This is true when the context's superclass name contains "flutter" or the class
            // exposes a non-null static FLUTTER_VIEW_ID field. Any reflection exception, such as a
            // missing field, makes it false.
            contentRoot.context.javaClass.superclass.name.contains("flutter") || contentRoot.context.javaClass.getField("FLUTTER_VIEW_ID").get(null) != null
        }.getOrDefault(false).apply {
            if (this) surfaceView
        }
    }

    fun capture(canvas: Canvas, frameDispatcher: FrameDispatcher, onCompleted: () -> Unit) {
        // Copying a SurfaceView with PixelCopy needs API 24 (N), so older devices only get the
        // plain view draw.
        if (!isFlutter || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            drawViewBitmap(canvas)
            onCompleted()
            return
        }
        // The bitmap matches the surface view's size. PixelCopy delivers the result on the
        // dispatcher's handler, which must be non-null here.
        Bitmap.createBitmap(surfaceView.width, surfaceView.height, Bitmap.Config.ARGB_8888).also {
            PixelCopy.request(surfaceView, it, { result ->
                drawSurfaceBitmap(canvas, it, result)
                drawViewBitmap(canvas)
                onCompleted()
            }, frameDispatcher.handler!!)
        }
    }


    private fun drawSurfaceBitmap(canvas: Canvas, bitmap: Bitmap, result: Int) {
        // A failed copy draws nothing, but the caller still draws the view and calls onCompleted.
        if (result != PixelCopy.SUCCESS) return bitmap.recycle()

        runCatching {
            val location = IntArray(2)
            surfaceView.getLocationOnScreen(location)
            canvas.drawBitmap(bitmap, (location[0]).toFloat(), (location[1]).toFloat(), null)
            bitmap.recycle()
        }.onFailure { bitmap.recycle() }
    }

    private fun drawViewBitmap(canvas: Canvas) {
        view.let {
            val viewBitmap = Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)
            val tempCanvas = Canvas(viewBitmap)
            val location = IntArray(2)
            it.draw(tempCanvas)
            // The offset comes from the root view's screen location, not from the view's own
            // location.
            it.rootView.getLocationOnScreen(location)
            canvas.drawBitmap(viewBitmap, location[0].toFloat(), (location[1]).toFloat(), null)
            viewBitmap.recycle()
        }
    }

    /**
     * Searches depth first in pre-order and returns the first SurfaceView found, or null when the
     * subtree has none.
     */
    private fun findSurfaceView(root: View): SurfaceView? {
        if (root is SurfaceView) return root

        var surfaceView: SurfaceView? = null
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                surfaceView = findSurfaceView(root.getChildAt(i))
                if (surfaceView != null) return surfaceView
            }
        }
        return surfaceView
    }
}
