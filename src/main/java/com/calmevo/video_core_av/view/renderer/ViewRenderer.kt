package com.calmevo.video_core_av.view.renderer

import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon
import org.webrtc.VideoSink

/**
 * A VideoSink that draws into a view, so it can be attached wherever frames are delivered. Per
 * setFpsReduction, fps 0 pauses rendering and Float.POSITIVE_INFINITY removes any limit. The
 * one-argument addFrameListener uses scale 1.0f, meaning full size. In TextureViewRenderer,
 * release also drops the renderer events, so another init is needed before events are reported
 * again.
 */
internal interface ViewRenderer : VideoSink {
    /**
     * Resets any image data.
     */
    fun clearImage()

    /**
     * Sets if frames should be skipped entirely or duplicated so the frame rate is at or below
     * the given |fps|. Use fps = 0 to pause rendering completely, and fps = Float.POSITIVE_INFINITY to
     * unpause without any FPS reduction.
     */
    fun setFpsReduction(fps: Float)

    /**
     * Disables any FPS reduction so that frames are rendered at whatever is the frame rate
     * of the input frames.
     */
    fun disableFpsReduction()

    /**
     * Pauses the rendering of the video output.
     */
    fun pauseVideo()

    /**
     * Initialize this class, sharing resources with |sharedContext|, and manages the display
     * and EGL state.
     *
     * @param sharedContext WebRtc's EGL Context to share data with
     * @param rendererEvents VideoRenderer events
     */
    fun init(sharedContext: EglBase.Context, rendererEvents: RendererFrameEvents)

    /**
     * Specify if the video frames should be mirrored while rendering.
     *
     * @param mirror [Boolean] to transform the video output.
     */
    fun setMirror(mirror: Boolean)

    /**
     * Sets the scaling type used while rendering.
     *
     * @param scalingType [RendererCommon.ScalingType] to scaling frames while rendering.
     */
    fun setScalingType(scalingType: RendererCommon.ScalingType)

    /**
     * Flag setter to use hardware scaling.
     *
     * @param enable [Boolean] flag to enable / disable hardware scaling
     */
    fun setEnableHardwareScaler(enable: Boolean)

    /**
     * Adds a frame listener to the rendered frame
     *
     * @param frameListener  the given [EglRenderer.FrameListener] to be triggered with the rendered frame
     */
    fun addFrameListener(frameListener: EglRenderer.FrameListener) = addFrameListener(frameListener, 1.0f)

    /**
     * Adds a frame listener to the rendered frame
     *
     * @param frameListener  the given [EglRenderer.FrameListener] to be triggered with the rendered frame
     * @param scale scale factor
     */
    fun addFrameListener(frameListener: EglRenderer.FrameListener, scale: Float)

    /**
     * Removes the given frame listener.
     *
     * @param frameListener  the given [EglRenderer.FrameListener] to be removed
     */
    fun removeFrameListener(frameListener: EglRenderer.FrameListener)

    /**
     * Release all the resources allocated to handle the rendering of the frame.
     */
    fun release()
}
