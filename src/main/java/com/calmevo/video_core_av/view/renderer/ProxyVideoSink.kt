/*
 * Forwards each frame to a weakly held target sink. While rendering is disabled, it sends the
 * target one substitute frame of matching size from toBlack and then drops frames until rendering
 * is enabled again. All three public methods synchronize on the instance, so frame delivery,
 * target changes and flag changes never interleave.
 */
package com.calmevo.video_core_av.view.renderer

import android.graphics.Matrix
import java.lang.ref.WeakReference
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

internal class ProxyVideoSink : VideoSink {

    private var target: WeakReference<VideoSink>? = null
    private var disableRender: Boolean = false
    private var isRenderingBlack: Boolean = false

    @Synchronized
    override fun onFrame(frame: VideoFrame) {
        if (target == null) return
        if (disableRender) {
            // Only one substitute frame is sent per disabled period; disableRendering(false)
            // clears the flag so the next disable sends another.
            if (isRenderingBlack) return
            target?.get()?.onFrame(frame.toBlack())
            isRenderingBlack = true
        } else target?.get()?.onFrame(frame)
    }

    @Synchronized
    fun disableRendering(disabled: Boolean) {
        disableRender = disabled
        if (!disableRender) isRenderingBlack = false
    }

    @Synchronized
    fun setTarget(target: VideoSink?) {
        this.target = target?.let { WeakReference<VideoSink>(it) }
    }

    private fun VideoFrame.toBlack(): VideoFrame {
        // For 90 or 270 rotation, the rotated sizes are swapped back. For example, rotatedWidth
        // 480 and rotatedHeight 640 at 90 give a 640x480 buffer.
        val blackBackgroundTextureBuffer = TextureBufferImpl(
            if (rotation == 270 || rotation == 90) rotatedHeight else rotatedWidth,
            if (rotation == 270 || rotation == 90) rotatedWidth else rotatedHeight,
            VideoFrame.TextureBuffer.Type.RGB,
            0,
            Matrix(),
            null,
            null,
            null
        )
        return VideoFrame(
            blackBackgroundTextureBuffer,
            rotation,
            timestampNs
        )
    }
}
