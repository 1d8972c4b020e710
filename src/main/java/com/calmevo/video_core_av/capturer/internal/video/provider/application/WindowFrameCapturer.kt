/*
 * Copies a window's pixels with PixelCopy onto a canvas the caller supplies, with callbacks on the
 * dispatcher's handler. For non-Flutter hosts it makes one window copy and calls onCompleted from
 * that callback. For Flutter hosts it makes two copies, one of the surface view and one of the
 * window. Each goes into a bitmap the size of the decor view and is drawn at the decor view's
 * screen location. A coroutine in backgroundScope waits on a deferred for each copy and calls
 * onCompleted only after both callbacks have run.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.application

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.calmevo.video_core_av.capturer.video.dispatcher.FrameDispatcher
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

internal class WindowFrameCapturer(private val window: Window, private val backgroundScope: CoroutineScope) {

    private val contentRoot: ViewGroup by lazy { window.decorView.findViewById<ViewGroup>(android.R.id.content)!! }

    private val surfaceView by lazy { findSurfaceView(contentRoot)!! }

    // Resolves the surface view eagerly when the host is a Flutter app
    private val isFlutter by lazy {
        runCatching {
            // Reflection failures such as a missing FLUTTER_VIEW_ID field make this false instead
            // of throwing. When the result is true, the surface view search runs immediately.
            contentRoot.context.javaClass.superclass.name.contains("flutter") || contentRoot.context.javaClass.getField("FLUTTER_VIEW_ID").get(null) != null
        }.getOrDefault(false).apply {
            if (this) surfaceView
        }
    }

    fun capture(canvas: Canvas, frameDispatcher: FrameDispatcher, onCompleted: () -> Unit) {
        if (!isFlutter) {
            // The bitmap has the decor view's size, so the copy lines up with the location used in
            // drawWindowBitmap.
            Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888).also {
                PixelCopy.request(window, it, { result ->
                    drawWindowBitmap(window, canvas, it, result)
                    onCompleted()
                }, frameDispatcher.handler!!)
            }

            return
        }

        // The surface view and the window are copied separately; completion waits for both
        val completableMap = mutableMapOf<Any, CompletableDeferred<Unit>>().apply {
            // Each callback completes its own deferred even when its copy failed, so the wait
            // always ends once both callbacks have run.
            put(surfaceView, CompletableDeferred())
            put(window, CompletableDeferred())
        }

        window.let {
            // The surface view copy also uses a bitmap the size of the decor view and is drawn at
            // the decor view's location, not the surface view's own location.
            Bitmap.createBitmap(it.decorView.width, it.decorView.height, Bitmap.Config.ARGB_8888).also { bitmap ->
                PixelCopy.request(surfaceView, bitmap, { result ->
                    drawWindowBitmap(window, canvas, bitmap, result)
                    completableMap[surfaceView]?.complete(Unit)
                }, frameDispatcher.handler!!)
            }
            Bitmap.createBitmap(it.decorView.width, it.decorView.height, Bitmap.Config.ARGB_8888).also { bitmap ->
                PixelCopy.request(window, bitmap, { result ->
                    drawWindowBitmap(window, canvas, bitmap, result)
                    completableMap[window]?.complete(Unit)
                }, frameDispatcher.handler!!)
            }
        }

        // Both draws happen on the handler thread. Whichever callback runs later paints over the
        // other, and only after that does onCompleted run.
        backgroundScope.launch {
            completableMap.values.awaitAll()
            completableMap.clear()
            onCompleted()
        }
    }

    private fun drawWindowBitmap(window: Window, canvas: Canvas, bitmap: Bitmap, result: Int) {
        // A failed copy recycles the bitmap and draws nothing, and its deferred is still completed
        // by the caller.
        if (result != PixelCopy.SUCCESS) return bitmap.recycle()

        runCatching {
            val location = IntArray(2)
            window.decorView.getLocationOnScreen(location)
            canvas.drawBitmap(bitmap, location[0].toFloat(), location[1].toFloat(), null)
            bitmap.recycle()
        }.onFailure { bitmap.recycle() }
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
