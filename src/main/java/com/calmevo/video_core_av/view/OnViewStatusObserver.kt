package com.calmevo.video_core_av.view

import android.graphics.Bitmap

/**
 * The events of a StreamView.
 */
interface OnViewStatusObserver {
    /**
     * Notifies when the first frame has been rendered.
     */
    fun onFirstFrameRendered()

    /**
     * Notifies when video rendering has started.
     */
    fun onRenderingStarted()

    /**
     * Notifies when video rendering has stopped.
     */
    fun onRenderingStopped()

    /**
     * Notifies when video rendering has paused.
     */
    fun onRenderingPaused()

    /**
     * Notifies when the view size changed.
     * @param width The new view width.
     * @param height The new view height.
     * @param rotation The new stream rotation.
     */
    fun onViewSizeChanged(width: Int, height: Int, rotation: Int)

    /**
     * Notifies when a new frame has been captured.
     * @param bitmap The frame as a Bitmap.
     */
    fun onFrameCaptured(bitmap: Bitmap?)
}
