package com.calmevo.video_utils

import android.graphics.Outline
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Marker with no members; bounds the extension functions of RoundedView. The state those
 * functions use is kept in the extension properties below.
 */
interface Roundable

/**
 * Corner radius of the clip path; a negative radius disables clipping.
 */
var Roundable.mRadius: Float by FieldProperty { 0f }

var Roundable.mIsRounded: Boolean by FieldProperty { false }

/**
 * The rounded rectangle that RoundedView.setRoundClip clips the canvas to; null until a corner
 * radius is first set.
 */
var Roundable.clipPath: Path? by FieldProperty { null }

/**
 * Corner radius of the view's outline; setting it makes the view clip to that outline.
 */
var Roundable.outlineRadius: Float
    get() = ((this as View).outlineProvider as? RoundOutlineProvider)?.radius ?: 0f
    set(value) {
        (this as View).outlineProvider = RoundOutlineProvider(value)
        clipToOutline = true
    }

/**
 * Rebuilds [clipPath] for the current size of [view] and [mRadius], then redraws the view.
 */
fun Roundable.calculateClippingRectAndApplyClipPath(view: View) {
    clipPath = Path().apply {
        addRoundRect(RectF(0f, 0f, view.width.toFloat(), view.height.toFloat()), mRadius, mRadius, Path.Direction.CW)
    }
    view.invalidate()
}

private class RoundOutlineProvider(val radius: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, radius)
    }
}
