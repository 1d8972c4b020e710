// Stand-in for the RenderScript Toolkit's BlendingMode (the Toolkit is not published): the Porter-Duff modes the code uses.
package com.google.android.renderscript

enum class BlendingMode {
    /** dst = dst * src.alpha */
    DST_IN,

    /** dst = dst + src * (1 - dst.alpha) */
    DST_OVER
}
