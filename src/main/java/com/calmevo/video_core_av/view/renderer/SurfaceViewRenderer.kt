/*
 * Adapts the WebRTC SurfaceViewRenderer to ViewRenderer; the base class does all rendering.
 */
package com.calmevo.video_core_av.view.renderer

import android.content.Context
import android.util.AttributeSet
import org.webrtc.EglBase
import org.webrtc.RendererCommon

/**
 * org.webrtc.SurfaceViewRenderer exposed as a [ViewRenderer].
 */
internal class SurfaceViewRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : org.webrtc.SurfaceViewRenderer(context, attrs), ViewRenderer {

    /**
     * The cast selects the base init(Context, RendererEvents) overload rather than recursing into
     * this one.
     */
    override fun init(sharedContext: EglBase.Context, rendererEvents: RendererFrameEvents) =
        init(sharedContext, rendererEvents as RendererCommon.RendererEvents)
}
