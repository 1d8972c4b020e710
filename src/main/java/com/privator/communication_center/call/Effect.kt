/*
 * Models a video effect choice: a blur with a strength factor, a background image, or no effect.
 */
package com.privator.communication_center.call

import android.net.Uri
import java.util.UUID

sealed class Effect {

    abstract val id: String

    data class Blur(override val id: String = UUID.randomUUID().toString(), val factor: Float) : Effect()

    data class Background(override val id: String = UUID.randomUUID().toString(), val image: Uri) : Effect()

    object None : Effect() {
        /**
         * A fixed id, whereas Blur and Background default to a fresh random UUID on each creation.
         */
        override val id: String = "no_effect"
    }
}
