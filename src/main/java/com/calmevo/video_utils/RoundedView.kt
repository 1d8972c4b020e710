/*
 * Rounds the corners of views that implement RoundedView in two ways: setRoundClip clips a canvas
 * to a path, and an outline provider clips the view's outline. setCornerRadius stores the radius,
 * rebuilds the clip path now and on every layout change, and sets the outline radius. The
 * non-extension overloads cast this to T and call the extension versions.
 */
package com.calmevo.video_utils

import android.graphics.Canvas
import android.view.View
import kotlin.math.min

interface RoundedView : Roundable {

    fun <T> T.setCornerRadius(radius: Float) where T : Roundable, T : View {
        mRadius = radius
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            calculateClippingRectAndApplyClipPath(this)
        }
        // A view already laid out gets no further layout, so its clip path is rebuilt here.
        calculateClippingRectAndApplyClipPath(this)
        outlineRadius = radius
    }

    fun <T> setCornerRadius(radius: Float) where T : Roundable, T : View = (this as T).setCornerRadius(radius)

    fun <T> T.setRoundClip(canvas: Canvas?) where T : Roundable, T : View {
        // A negative radius skips clipping, and a null canvas or clip path does nothing.
        if (mRadius < 0) return
        clipPath?.let { canvas?.clipPath(it) }
    }

    fun <T> T.radius(): Float where T : Roundable, T : View = mRadius

    fun <T> radius(): Float where T : Roundable, T : View = (this as T).radius()

    fun <T> T.rounded(): Boolean where T : Roundable, T : View = mIsRounded

    fun <T> rounded(): Boolean where T : Roundable, T : View = (this as T).rounded()

    fun <T> T.round(rounded: Boolean) where T : Roundable, T : View {
        mIsRounded = rounded
        post {
            // Runs later on the view's queue, so the size reflects layout done by then; for
            // example, a 200 by 120 view gets radius 60.
            val radius = if (!rounded) 0f else min(width, height) / 2f
            setCornerRadius(radius)
        }
    }

    fun <T> round(rounded: Boolean) where T : Roundable, T : View = (this as T).round(rounded)
}
