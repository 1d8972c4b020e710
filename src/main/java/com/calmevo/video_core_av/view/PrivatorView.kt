/*
 * Provides a stream view whose renderer is a SurfaceViewRenderer found under R.id.video in its own
 * layout. It adds z-order controls and reads mirror, bring-to-front and put-above-everything flags
 * from XML attributes when the base class constructor calls handleAttributes.
 */
package com.calmevo.video_core_av.view

import android.content.Context
import android.graphics.PixelFormat
import android.util.AttributeSet
import com.calmevo.video_core_av.R
import com.calmevo.video_core_av.view.renderer.SurfaceViewRenderer

/**
 * A widget to display a live Conference/Call Stream.
 * @see StreamView
 */
class PrivatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : StreamView(context, attrs, defStyleAttr) {

    /**
     * If true move the view on top of other views
     * @param bringToFront
     */
    fun bringToFront(bringToFront: Boolean) {
        // setZOrderMediaOverlay and setZOrderOnTop are SurfaceView calls that apply when the
        // surface's window is attached. The transparent pixel format lets views beneath show
        // through areas the video does not cover.
        viewRenderer().setZOrderMediaOverlay(bringToFront)
        viewRenderer().holder.setFormat(PixelFormat.TRANSPARENT)
    }

    /**
     * If true move the view to the top of other views's
     * @param onTop
     */
    fun putAboveEverything(onTop: Boolean) {
        viewRenderer().setZOrderOnTop(onTop)
        viewRenderer().holder.setFormat(PixelFormat.TRANSPARENT)
    }

    /**
     * This is called from the base class init right after inflation, and the non-null assertion
     * throws if the layout has no SurfaceViewRenderer with that id.
     */
    override fun viewRenderer(): SurfaceViewRenderer = findViewById<SurfaceViewRenderer>(R.id.video)!!

    override fun inflateLayoutRes(): Int = R.layout.privator_core_av_view

    override fun handleAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        // With no XML attributes nothing is read, so all three flags keep their defaults.
        attrs ?: return
        val ta = context.theme.obtainStyledAttributes(
            attrs, R.styleable.PrivatorCoreAvViewStyle, defStyleAttr, 0
        )
        try {
            if (ta.getBoolean(R.styleable.PrivatorCoreAvViewStyle_privator_core_av_mirror, false)) setMirror(
                true
            )
            if (ta.getBoolean(
                    R.styleable.PrivatorCoreAvViewStyle_privator_core_av_bringToFront,
                    false
                )
            ) bringToFront(true)
            if (ta.getBoolean(
                    R.styleable.PrivatorCoreAvViewStyle_privator_core_av_putAboveEverything,
                    false
                )
            ) putAboveEverything(true)
        } finally {
            ta.recycle()
        }
    }
}
