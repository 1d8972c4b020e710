package com.calmevo.video_core_av.view.renderer

import org.webrtc.RendererCommon

interface RendererFrameEvents : RendererCommon.RendererEvents {
    /**
     * Called when the first frame was rendered.
     */
    fun onFirstFrameRendered(width: Int, height: Int, rotation: Int)

    /**
     * Called when the frame size has changed.
     */
    override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int)

    /**
     * Called when the first frame was rendered.
     */
    override fun onFirstFrameRendered() {
        // The no-argument callback forwards to the sized overload with zeros, so implementers
        // handle only one variant.
        onFirstFrameRendered(0, 0, 0)
    }
}
