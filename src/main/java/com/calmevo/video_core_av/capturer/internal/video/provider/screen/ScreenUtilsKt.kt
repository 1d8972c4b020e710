/*
 * Screen helpers for sharing: a portrait/landscape listener on the default display, a screen size
 * lookup, the initial frame quality chosen through ResolutionSelector, and width/height swaps.
 */
package com.calmevo.video_core_av.capturer.internal.video.provider.screen

import android.content.Context
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.Surface
import android.view.WindowManager
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality
import com.calmevo.video_utils.ContextRetainer

/**
 * Taken lazily from ContextRetainer's context, not the receiver Context; register and unregister
 * share it.
 */
private val displayManager by lazy {
    ContextRetainer.context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
}

@Suppress("DEPRECATION")
internal fun Context.registerOrientationListener(onChange: (() -> Unit)?): DisplayManager.DisplayListener {
    // The baseline comes from the current configuration, so the first display change fires only if
    // the orientation really differs.
    var previousOrientation = resources.configuration.orientation

    val listener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) { }
        override fun onDisplayRemoved(displayId: Int) { }
        override fun onDisplayChanged(displayId: Int) {
            if (displayId != Display.DEFAULT_DISPLAY) return
            // Only portrait versus landscape counts: turning from 0 to 180 degrees stays PORTRAIT
            // and fires nothing, while 0 to 90 fires.
            val newOrientation = if (displayManager.getDisplay(displayId).rotation.let { it == Surface.ROTATION_90 || it == Surface.ROTATION_270 }) {
                Configuration.ORIENTATION_LANDSCAPE
            } else {
                Configuration.ORIENTATION_PORTRAIT
            }
            if (previousOrientation == newOrientation) return
            previousOrientation = newOrientation
            onChange?.invoke()
        }

    }

    // A null handler delivers callbacks on the calling thread's looper; a failed registration is
    // swallowed and the listener is still returned.
    runCatching { displayManager.registerDisplayListener(listener, null) }

    return listener
}

internal fun DisplayManager.DisplayListener.unregisterOrientationListener() {
    runCatching { displayManager.unregisterDisplayListener(this) }
}

internal fun Context.computeFrameQuality(): FrameQuality {
    val screenSize = getScreenSize()
    // Each side of the 720 × 1280 budget is capped by the screen; a 1080 × 1920 screen yields 720
    // × 1280 at 15 fps.
    val maxWidth = 720.coerceAtMost(screenSize.first)
    val maxHeight = 1280.coerceAtMost(screenSize.second)

    val resolution = ResolutionSelector(maxWidth, maxHeight).selectResolution(
        width = screenSize.first,
        height = screenSize.second
    )

    return FrameQuality(resolution.width, resolution.height, fps = 15)
}

@Suppress("Deprecation")
internal fun Context.getScreenSize(): Pair<Int, Int> {
    val windowManager = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val width: Int
    val height: Int
    // From Android 11 the current window's bounds are used, before that the real size of the
    // default display; both follow the current orientation.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics = windowManager.currentWindowMetrics
        width = windowMetrics.bounds.width()
        height = windowMetrics.bounds.height()
    } else {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        width = displayMetrics.widthPixels
        height = displayMetrics.heightPixels
    }
    return Pair(width, height)
}

/**
 * Keeps fps and swaps only width and height when the condition holds.
 */
fun FrameQuality.swapQualityIf(condition: () -> Boolean): FrameQuality =
    if (condition()) FrameQuality(this.height, this.width, this.fps) else this

fun Pair<Int, Int>.swapSizeIf(condition: () -> Boolean) =
    if (condition()) Pair(second, first) else this
