package com.calmevo.video_core_av.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.calmevo.video_core_av.R
import com.calmevo.video_core_av.view.renderer.ViewRenderer
import com.calmevo.video_utils.RoundedView

/**
 * A widget to display a live Conference/Call Stream .
 * @see VideoStreamView
 */
open class VideoStreamView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : StreamView(context, attrs, defStyleAttr), RoundedView {

    override fun viewRenderer(): ViewRenderer = findViewById<View>(R.id.video) as ViewRenderer

    override fun inflateLayoutRes(): Int = R.layout.privator_core_av_video_stream_view

    override fun handleAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        attrs ?: return
        val ta = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.PrivatorCoreAvVideoStreamViewStyle,
            defStyleAttr, 0
        )
        try {
            // round wins; the corner radius is read only when round is false.
            if (ta.getBoolean(
                    R.styleable.PrivatorCoreAvVideoStreamViewStyle_privator_core_av_round,
                    false
                )
            ) round<VideoStreamView>(true) else {
                val cornerRadius = ta.getDimensionPixelSize(
                    R.styleable.PrivatorCoreAvVideoStreamViewStyle_privator_core_av_corner_radius,
                    0
                )
                // A zero radius, the default when the attribute is absent, leaves the corners
                // unchanged.
                if (cornerRadius > 0) setCornerRadius<VideoStreamView>(cornerRadius.toFloat())
            }

            if (ta.getBoolean(
                    R.styleable.PrivatorCoreAvVideoStreamViewStyle_privator_core_av_mirror,
                    false
                )
            ) setMirror(true)
        } finally {
            // Recycled in finally so the TypedArray is returned even if a setter throws.
            ta.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // The clip is set before the view's own drawing so that drawing is shaped by it.
        this.setRoundClip(canvas)
        super.onDraw(canvas)
    }
}
